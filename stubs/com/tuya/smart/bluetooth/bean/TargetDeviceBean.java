// Stand-in for the Tuya SDK's TargetDeviceBean: a known device the scan should find.
package com.tuya.smart.bluetooth.bean;

public class TargetDeviceBean {
    public String devId;
    public String localKey;
    public String productId;
    public String uuid;
}
