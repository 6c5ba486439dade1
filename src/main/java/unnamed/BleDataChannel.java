package unnamed;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.ble.api.DataChannelListener;

/**
 * The device's data channel: frames on DATA_CHANNEL_UUID reach the listener while one is set.
 */
class BleDataChannel {
    private static final String TAG = "ble_single_DataChannel";

    private String address;
    private String devId;
    private volatile DataChannelListener listener;

    void bind(String address, String devId) {
        this.address = address;
        this.devId = devId;
    }

    void setListener(DataChannelListener listener) {
        L.d(TAG, "setListener devId = " + devId + ", listener = " + listener);
        this.listener = listener;
    }

    void onDataReceived(byte[] data) {
        DataChannelListener current = listener;
        if (current == null) {
            L.d(TAG, "onDataReceived without listener, address = " + address);
            return;
        }
        current.onDataReceived(data);
    }

    void close() {
        L.d(TAG, "close address = " + address);
        listener = null;
    }
}
