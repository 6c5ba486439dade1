// Stand-in for the Tuya SDK's BLEDpResponseBean: the frame type and the data points it carried.
package com.tuya.smart.ble.bean;

import java.util.ArrayList;
import java.util.List;

public class BLEDpResponseBean {
    private final int type;
    private final List<BLEDpBean> dpList;

    public BLEDpResponseBean(int type, List<BLEDpBean> dpList) {
        this.type = type;
        this.dpList = dpList != null ? dpList : new ArrayList<BLEDpBean>();
    }

    public int getType() { return type; }

    public List<BLEDpBean> getDpList() { return dpList; }

    @Override
    public String toString() {
        return "BLEDpResponseBean{type=" + type + ", dps=" + dpList.size() + "}";
    }
}
