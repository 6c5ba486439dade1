// Stand-in for the Tuya SDK's BLEActiveBean: the local key the cloud gave on activation.
package com.tuya.smart.ble.bean;

public class BLEActiveBean {
    private final String localKey;

    public BLEActiveBean(String localKey) {
        this.localKey = localKey;
    }

    public String getLocalKey() { return localKey; }
}
