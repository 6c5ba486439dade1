// Stand-in for the BLE radio library's BleConnectStatusListener: link status changes (16 up, 32 down).
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
