// Stand-in for the Tuya SDK's PairRep: the pair reply (code 1).
package com.tuya.smart.bluetooth.packet.bean;


public class PairRep extends BaseRep {
    public boolean bindStatus;
}
