package unnamed;

import com.tuya.smart.android.common.utils.L;

/**
 * Per-device log lines, tagged with the device address.
 */
public final class BleLogger {
    private static final String TAG = "ble_single_log";
    public static final BleLogger logger = new BleLogger();

    public void info(String address, String msg) {
        L.i(TAG, "[" + address + "] " + msg);
    }

    public void verbose(String address, String msg) {
        L.v(TAG, "[" + address + "] " + msg);
    }
}
