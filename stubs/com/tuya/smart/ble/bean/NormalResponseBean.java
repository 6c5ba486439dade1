// Stand-in for the Tuya SDK's NormalResponseBean: a frame type with its status byte
// (the OTA start answer also carries the OTA version and the maximum package size).
package com.tuya.smart.ble.bean;

public class NormalResponseBean {
    private final int type;
    private final int data;
    private final int version;
    private final int maximum;

    public NormalResponseBean(int type, int data, int version, int maximum) {
        this.type = type;
        this.data = data;
        this.version = version;
        this.maximum = maximum;
    }

    public int getType() { return type; }

    public int getData() { return data; }

    public int getVersion() { return version; }

    public int getMaximum() { return maximum; }

    @Override
    public String toString() {
        return "NormalResponseBean{type=" + type + ", data=" + data + ", version=" + version
                + ", maximum=" + maximum + "}";
    }
}
