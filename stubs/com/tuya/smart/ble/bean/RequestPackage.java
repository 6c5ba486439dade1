// Stand-in for the Tuya SDK's RequestPackage: one frame the native library built for the device.
package com.tuya.smart.ble.bean;

public class RequestPackage {
    private final byte[] data;

    public RequestPackage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() { return data; }
}
