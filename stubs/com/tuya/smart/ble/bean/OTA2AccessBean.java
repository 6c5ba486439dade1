// Stand-in for the Tuya SDK's OTA2AccessBean: the device's answer to the OTA 2.0 file info,
// telling how much of which file it already holds.
package com.tuya.smart.ble.bean;

public class OTA2AccessBean {
    private int type;
    private int status;
    private byte[] md5;
    private int alreadyIndex;
    private int alreadyCrc;

    public OTA2AccessBean(int type, int status, byte[] md5, int alreadyIndex, int alreadyCrc) {
        this.type = type;
        this.status = status;
        this.md5 = md5;
        this.alreadyIndex = alreadyIndex;
        this.alreadyCrc = alreadyCrc;
    }

    public int getType() { return type; }

    public int getStatus() { return status; }

    public byte[] getMd5() { return md5; }

    public int getAlreadyIndex() { return alreadyIndex; }

    public int getAlreadyCrc() { return alreadyCrc; }
}
