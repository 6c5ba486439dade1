// Stand-in for the Tuya SDK's BLEOtaBean: the device's OTA 1.0 result.
package com.tuya.smart.ble.bean;

public class BLEOtaBean {
    private final int status;

    public BLEOtaBean(int status) {
        this.status = status;
    }

    public int getStatus() { return status; }

    @Override
    public String toString() {
        return "BLEOtaBean{status=" + status + "}";
    }
}
