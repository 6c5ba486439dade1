// Stand-in for the Tuya SDK's PairBean: what a controller knows of its device while pairing.
package com.tuya.smart.bluetooth.bean;

public class PairBean {
    public String address;
    public int version;
    public String loginKey;
    public String devId;
    public boolean isPaired;
    public String uuid;
    public String productId;
    public String devName;
    /** Device and protocol version, as the device reports them. */
    public String dv;
    public String pv;
    public byte[] srand;
    public String authKey;
    public String serverAuthKey;

    /** A device that is not paired to an account yet. */
    public boolean isNoConfig() {
        return !isPaired;
    }
}
