// Stand-in for the Tuya SDK's BLEScanDevBean: one advertising device as the scanner lists it.
package com.tuya.smart.ble.bean;

public class BLEScanDevBean {
    public String devUuId;
    public String address;
    public String deviceName;
    public String productId;
    /** 0: the device speaks the first protocol (BleDeviceController); other values the second. */
    public int version;
    public int deviceType;
    /** True when the device advertises that it is bound to an account. */
    public boolean isBind;
}
