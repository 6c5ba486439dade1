// Stand-in for the Tuya SDK's OTAResultRep: the OTA result (code 16).
package com.tuya.smart.bluetooth.packet.bean;


public class OTAResultRep extends BaseRep {
    public int state;
}
