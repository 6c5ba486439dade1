// Stand-in for the Tuya SDK's BleRssiListener.
package com.tuya.smart.ble.api;

public interface BleRssiListener {
    void onResult(boolean success, Integer rssi);
}
