package unnamed;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * Holds the one BluetoothClient that every controller talks through.
 */
public final class BleClient {
    private static final BleClient INSTANCE = new BleClient();
    private final BluetoothClient client = new BluetoothClient();

    public static BleClient getInstance() {
        return INSTANCE;
    }

    public BluetoothClient getClient() {
        return client;
    }
}
