// Stand-in for the Tuya SDK's Time2ReqRep: the device's date-time request (code 32786).
package com.tuya.smart.bluetooth.packet.bean;


public class Time2ReqRep extends BaseRep {
}
