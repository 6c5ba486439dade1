// Stand-in for the Tuya SDK's NormalResponseSecretBean: a frame type with an encrypted status.
package com.tuya.smart.ble.bean;

public class NormalResponseSecretBean {
    private final int type;
    private final byte[] data;

    public NormalResponseSecretBean(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() { return type; }

    public byte[] getData() { return data; }

    @Override
    public String toString() {
        return "NormalResponseSecretBean{type=" + type + ", bytes=" + (data == null ? 0 : data.length) + "}";
    }
}
