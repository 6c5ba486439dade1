// Stand-in for the Tuya SDK's OTA2IndexBean: the device's OTA 2.0 offset answer (type 11).
package com.tuya.smart.ble.bean;

public class OTA2IndexBean {
    private final int status;
    private final int index;

    public OTA2IndexBean(int status, int index) {
        this.status = status;
        this.index = index;
    }

    public int getType() { return 11; }

    public int getStatus() { return status; }

    public int getIndex() { return index; }

    @Override
    public String toString() {
        return "OTA2IndexBean{status=" + status + ", index=" + index + "}";
    }
}
