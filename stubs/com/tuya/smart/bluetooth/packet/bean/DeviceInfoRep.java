// Stand-in for the Tuya SDK's DeviceInfoRep: the device info reply (code 0).
package com.tuya.smart.bluetooth.packet.bean;


public class DeviceInfoRep extends BaseRep {
    public String deviceVersion;
    public String protocolVersion;
    public byte[] srand;
    public String authKey;
    public boolean isBind;
}
