// Stand-in for the Tuya SDK's DpsSendRep: the dp publish reply (code 2).
package com.tuya.smart.bluetooth.packet.bean;


public class DpsSendRep extends BaseRep {
    public int status;
}
