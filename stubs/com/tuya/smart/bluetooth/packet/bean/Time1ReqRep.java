// Stand-in for the Tuya SDK's Time1ReqRep: the device's time request (code 32785).
package com.tuya.smart.bluetooth.packet.bean;


public class Time1ReqRep extends BaseRep {
}
