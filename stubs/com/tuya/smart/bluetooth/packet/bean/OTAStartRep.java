// Stand-in for the Tuya SDK's OTAStartRep: the OTA start reply (code 12).
package com.tuya.smart.bluetooth.packet.bean;


public class OTAStartRep extends BaseRep {
    public boolean allowUpdate;
    public int otaVersion;
    public int maxLimit;
}
