// Stand-in for the Tuya SDK's BLEDevInfoBean: the device info answer (versions, random, auth key).
package com.tuya.smart.ble.bean;

public class BLEDevInfoBean {
    private final String deviceVersion;
    private final String protocolVersion;
    private final byte[] random;
    private final String authKey;

    public BLEDevInfoBean(String deviceVersion, String protocolVersion, byte[] random, String authKey) {
        this.deviceVersion = deviceVersion;
        this.protocolVersion = protocolVersion;
        this.random = random;
        this.authKey = authKey;
    }

    public String getDeviceVersionString() { return deviceVersion; }

    public String getProtocalVersionString() { return protocolVersion; }

    public byte[] getRandom() { return random; }

    public String getAuthKeyString() { return authKey; }

    @Override
    public String toString() {
        return "BLEDevInfoBean{dv=" + deviceVersion + ", pv=" + protocolVersion + ", authKey=" + authKey + "}";
    }
}
