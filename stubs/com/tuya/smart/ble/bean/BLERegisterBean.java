// Stand-in for the Tuya SDK's BLERegisterBean: the device id the cloud gave on register.
package com.tuya.smart.ble.bean;

public class BLERegisterBean {
    private final String devId;

    public BLERegisterBean(String devId) {
        this.devId = devId;
    }

    public String getDevId() { return devId; }
}
