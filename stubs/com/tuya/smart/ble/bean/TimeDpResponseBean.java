// Stand-in for the Tuya SDK's TimeDpResponseBean: data points the device reports with their time
// (passthrough type 10, subcommand 133).
package com.tuya.smart.ble.bean;

public class TimeDpResponseBean {
    public int type = 10;
    public int subType = 133;
    public int dpTime;
    public BLEDpResponseBean dpResponseBean;

    public TimeDpResponseBean(int dpTime, BLEDpResponseBean dpResponseBean) {
        this.dpTime = dpTime;
        this.dpResponseBean = dpResponseBean;
    }

    @Override
    public String toString() {
        return "TimeDpResponseBean{subType=" + subType + ", dpTime=" + dpTime + ", " + dpResponseBean + "}";
    }
}
