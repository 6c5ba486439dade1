// Stand-in for the Tuya SDK's ConnectTask: one device waiting to be paired.
package com.tuya.smart.bluetooth.bean;

import com.tuya.smart.ble.bean.BLEScanDevBean;

public class ConnectTask {
    public String uuid;
    public String localKey;
    public String productId;
    public String devId;
    public int version;
    public int deviceType;
    public BLEScanDevBean devBean;

    @Override
    public String toString() {
        return "ConnectTask{uuid=" + uuid + ", devId=" + devId + ", version=" + version + "}";
    }
}
