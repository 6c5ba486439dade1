// Stand-in for the Tuya SDK's OTASendRep: the OTA data reply (code 15).
package com.tuya.smart.bluetooth.packet.bean;


public class OTASendRep extends BaseRep {
    public int state;
}
