// Stand-in for the Tuya SDK's DeviceStatusSendRep: the device status reply (code 3).
package com.tuya.smart.bluetooth.packet.bean;


public class DeviceStatusSendRep extends BaseRep {
    public int status;
}
