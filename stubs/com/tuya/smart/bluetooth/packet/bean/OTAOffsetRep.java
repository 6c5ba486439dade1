// Stand-in for the Tuya SDK's OTAOffsetRep: the OTA offset reply (code 14).
package com.tuya.smart.bluetooth.packet.bean;


public class OTAOffsetRep extends BaseRep {
    public int offset;
}
