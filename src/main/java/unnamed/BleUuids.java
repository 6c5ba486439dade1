package unnamed;

import java.util.UUID;

/**
 * GATT services and characteristics of the devices. Frames are written to the default
 * characteristic; the device answers on the config characteristic. The info characteristic, whose
 * notify the controller enables, carries the data channel.
 */
public final class BleUuids {
    public static final UUID DEFAULT_SERVICE_UUID = UUID.fromString("0000a100-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_SERVICE_UUID = DEFAULT_SERVICE_UUID;
    public static final UUID CONFIG_CHARACTER_UUID = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    public static final UUID DEFAULT_CHARACTER_UUID = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTER_UUID = UUID.fromString("0000a103-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_SERVICE_UUID = UUID.fromString("0000a200-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_CHARACTER_UUID = UUID.fromString("0000a201-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000a300-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("0000a301-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHANNEL_UUID = INFO_CHARACTER_UUID;
}
