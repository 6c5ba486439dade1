// Stand-in for the BLE radio library's BleReadRssiResponse: the result of an RSSI read.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadRssiResponse {
    void onResponse(int code, Integer rssi);
}
