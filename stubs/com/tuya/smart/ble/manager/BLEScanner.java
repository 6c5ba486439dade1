// Stand-in for the Tuya SDK's BLEScanner: the scan list; tests and the example advertise devices into it.
package com.tuya.smart.ble.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.smart.ble.bean.BLEScanDevBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BLEScanner {

    public interface OnScanListener {
        /** The scan stopped. */
        void a();

        /** The device list was updated. */
        void b();
    }

    private static final BLEScanner INSTANCE = new BLEScanner();

    private final List<OnScanListener> listeners = new CopyOnWriteArrayList<>();
    private final List<BLEScanDevBean> devices = new ArrayList<>();
    private boolean scanning;

    private BLEScanner() {
    }

    public static BLEScanner a() {
        return INSTANCE;
    }

    public void a(OnScanListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Every device in the scan list. */
    public synchronized List<BLEScanDevBean> b() {
        return new ArrayList<>(devices);
    }

    /** The listed devices that are bound. */
    public synchronized List<BLEScanDevBean> c() {
        List<BLEScanDevBean> bound = new ArrayList<>();
        for (BLEScanDevBean bean : devices) {
            if (bean.isBind) {
                bound.add(bean);
            }
        }
        return bound;
    }

    public synchronized void d() {
        scanning = true;
    }

    /** Stops the scan before a connection is made. */
    public void e() {
        f();
    }

    public void f() {
        synchronized (this) {
            if (!scanning) {
                return;
            }
            scanning = false;
        }
        post(() -> {
            for (OnScanListener listener : listeners) {
                listener.a();
            }
        });
    }

    /** The device with this uuid was just paired: it now counts as bound. */
    public synchronized void a(String uuid) {
        for (BLEScanDevBean bean : devices) {
            if (TextUtils.equals(bean.devUuId, uuid)) {
                bean.isBind = true;
            }
        }
    }

    /** Device side: a device advertises; it is added, or replaces the one with the same devUuId. */
    public void advertise(BLEScanDevBean bean) {
        synchronized (this) {
            int index = -1;
            for (int i = 0; i < devices.size(); i++) {
                if (TextUtils.equals(devices.get(i).devUuId, bean.devUuId)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                devices.set(index, bean);
            } else {
                devices.add(bean);
            }
            if (!scanning) {
                return;
            }
        }
        post(() -> {
            for (OnScanListener listener : listeners) {
                listener.b();
            }
        });
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /** For tests: empties the list and stops scanning; listeners stay registered. */
    public synchronized void reset() {
        devices.clear();
        scanning = false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
