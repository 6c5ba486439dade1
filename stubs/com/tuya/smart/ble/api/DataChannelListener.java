// Stand-in for the Tuya SDK's DataChannelListener: frames of the device's data channel.
package com.tuya.smart.ble.api;

public interface DataChannelListener {
    void onDataReceived(byte[] data);

    void onFail(int code, String msg);
}
