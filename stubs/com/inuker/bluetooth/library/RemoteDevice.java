// Stand-in for a BLE device on the air, the side tests and the example drive; BluetoothClient talks to it.
package com.inuker.bluetooth.library;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteDevice {

    public interface WriteHandler {
        void onWrite(UUID character, byte[] value);
    }

    public static class Written {
        public final UUID character;
        public final byte[] value;
        public final boolean noResponse;

        Written(UUID character, byte[] value, boolean noResponse) {
            this.character = character;
            this.value = value;
            this.noResponse = noResponse;
        }
    }

    static class EnabledNotify {
        final UUID service;
        final BleNotifyResponse response;

        EnabledNotify(UUID service, BleNotifyResponse response) {
            this.service = service;
            this.response = response;
        }
    }

    /** Devices on the air by mac. */
    private static final Map<String, RemoteDevice> DEVICES = new ConcurrentHashMap<>();
    /** The app's status listeners by mac; kept when a device at that mac is replaced. */
    private static final Map<String, List<BleConnectStatusListener>> STATUS_LISTENERS = new ConcurrentHashMap<>();

    final String mac;
    final List<BleGattService> services;
    volatile int rssi;
    volatile boolean connected;
    volatile boolean refuseConnect;
    volatile boolean failWrites;
    volatile WriteHandler writeHandler;
    private final List<Written> writes = new CopyOnWriteArrayList<>();
    /** Enabled notifies by characteristic: the service it was enabled on and the app's response. */
    final Map<UUID, EnabledNotify> notifies = new ConcurrentHashMap<>();

    public RemoteDevice(String mac, int rssi, BleGattService... services) {
        this.mac = mac;
        this.rssi = rssi;
        this.services = new ArrayList<>(Arrays.asList(services));
    }

    public static void place(RemoteDevice device) {
        DEVICES.put(device.mac, device);
    }

    public static RemoteDevice get(String mac) {
        return mac == null ? null : DEVICES.get(mac);
    }

    public static void clearAll() {
        DEVICES.clear();
        STATUS_LISTENERS.clear();
    }

    public void setWriteHandler(WriteHandler writeHandler) {
        this.writeHandler = writeHandler;
    }

    public List<Written> getWrites() {
        return new ArrayList<>(writes);
    }

    /** Sends a frame on a characteristic; it reaches the app only when connected with that notify on. */
    public void notifyFrame(UUID character, byte[] value) {
        EnabledNotify entry = notifies.get(character);
        if (!connected || entry == null) {
            return;
        }
        byte[] copy = value.clone();
        post(() -> entry.response.onNotify(entry.service, character, copy));
    }

    /** The link drops from the device side. */
    public void dropLink() {
        markDisconnected();
        postStatus(mac, 32);
    }

    public void setRefuseConnect(boolean refuseConnect) {
        this.refuseConnect = refuseConnect;
    }

    public void setFailWrites(boolean failWrites) {
        this.failWrites = failWrites;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    boolean hasCharacter(UUID character) {
        for (BleGattService service : services) {
            for (BleGattCharacter c : service.getCharacters()) {
                if (c.getUuid().equals(character)) {
                    return true;
                }
            }
        }
        return false;
    }

    void markDisconnected() {
        connected = false;
        notifies.clear();
    }

    void recordWrite(UUID character, byte[] value, boolean noResponse) {
        writes.add(new Written(character, value, noResponse));
    }

    static void addStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = STATUS_LISTENERS.computeIfAbsent(mac, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    static void removeStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = STATUS_LISTENERS.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Listeners are looked up when the post runs, so one removed meanwhile hears nothing. */
    static void postStatus(String mac, int status) {
        post(() -> {
            List<BleConnectStatusListener> list = STATUS_LISTENERS.get(mac);
            if (list != null) {
                for (BleConnectStatusListener listener : list) {
                    listener.onConnectStatusChanged(mac, status);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
