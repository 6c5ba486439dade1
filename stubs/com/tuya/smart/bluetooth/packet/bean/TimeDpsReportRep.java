// Stand-in for the Tuya SDK's TimeDpsReportRep: a dp report with its time (code 32771).
package com.tuya.smart.bluetooth.packet.bean;

import com.tuya.smart.ble.bean.BLEDpResponseBean;

public class TimeDpsReportRep extends BaseRep {
    public int dpTime;
    public BLEDpResponseBean bleDpResponseBean;
}
