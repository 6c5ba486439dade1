// Stand-in for the Tuya SDK's DpsReportRep: a dp report of the device (code 32769).
package com.tuya.smart.bluetooth.packet.bean;

import com.tuya.smart.ble.bean.BLEDpResponseBean;

public class DpsReportRep extends BaseRep {
    public BLEDpResponseBean bleDpResponseBean;
}
