// Stand-in for the BLE radio library's BluetoothClient: talks to the RemoteDevice placed at a mac.
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.UUID;

public class BluetoothClient {

    /**
     * The library's client is built with a Context; this one takes none.
     */
    public BluetoothClient() {
    }

    /**
     * The options are ignored here, so no connect retry or timeout applies, unlike the library,
     * which honors them.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        RemoteDevice device = RemoteDevice.get(mac);
        if (device == null || device.refuseConnect) {
            RemoteDevice.post(() -> response.onResponse(-1, null));
            return;
        }
        device.connected = true;
        RemoteDevice.postStatus(mac, 16);
        BleGattProfile profile = new BleGattProfile(device.services);
        RemoteDevice.post(() -> response.onResponse(0, profile));
    }

    public void disconnect(String mac) {
        RemoteDevice device = RemoteDevice.get(mac);
        if (device == null || !device.connected) {
            return;
        }
        device.markDisconnected();
        RemoteDevice.postStatus(mac, 32);
    }

    /** 2 when connected, else 0. */
    public int getConnectStatus(String mac) {
        RemoteDevice device = RemoteDevice.get(mac);
        return device != null && device.connected ? 2 : 0;
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        RemoteDevice.addStatusListener(mac, listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        RemoteDevice.removeStatusListener(mac, listener);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        RemoteDevice device = RemoteDevice.get(mac);
        if (device == null || !device.connected || !device.hasCharacter(character)) {
            RemoteDevice.post(() -> response.onResponse(-1));
            return;
        }
        device.notifies.put(character, new RemoteDevice.EnabledNotify(service, response));
        RemoteDevice.post(() -> response.onResponse(0));
    }

    public void readRssi(String mac, BleReadRssiResponse response) {
        RemoteDevice device = RemoteDevice.get(mac);
        if (device == null || !device.connected) {
            RemoteDevice.post(() -> response.onResponse(-1, null));
            return;
        }
        int rssi = device.rssi;
        RemoteDevice.post(() -> response.onResponse(0, rssi));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, character, value, false, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, character, value, true, response);
    }

    /**
     * Unlike the library, a write succeeds for any service and character, even one the device
     * lacks.
     */
    private void write(String mac, UUID character, byte[] value, boolean noResponse, BleWriteResponse response) {
        RemoteDevice device = RemoteDevice.get(mac);
        if (device == null || !device.connected || device.failWrites) {
            RemoteDevice.post(() -> response.onResponse(-1));
            return;
        }
        byte[] copy = value.clone();
        device.recordWrite(character, copy, noResponse);
        RemoteDevice.post(() -> response.onResponse(0));
        RemoteDevice.WriteHandler handler = device.writeHandler;
        if (handler != null) {
            RemoteDevice.post(() -> handler.onWrite(character, copy.clone()));
        }
    }
}
