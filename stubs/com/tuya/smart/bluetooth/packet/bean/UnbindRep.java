// Stand-in for the Tuya SDK's UnbindRep: the unbind reply (code 5).
package com.tuya.smart.bluetooth.packet.bean;


public class UnbindRep extends BaseRep {
    public int status;
}
