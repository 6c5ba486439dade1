/*
 * Plays one BLE device of protocol version 0 or 2 for the tests. The constructor builds a
 * RemoteDevice with three GATT services, registers itself as its write handler and places it;
 * advertise then lists the device in the scanner. Each write on the default character is parsed by
 * version, stored in frames and, for device-info and pair requests, answered at once. Replies go
 * out as notifications on the config character. The pair request sets loginKey, which then feeds
 * the mode 4 and mode 5 keys, so those modes only work after pairing or when a key was given.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.inuker.bluetooth.library.RemoteDevice;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.tuya.smart.ble.bean.BLEScanDevBean;
import com.tuya.smart.ble.manager.BLEScanner;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: plays one device of either protocol on the stand-in radio. It answers device-info
 * and pair requests and records every frame it receives (decrypted for the second protocol);
 * tests answer the rest through {@link #reply}.
 */
class TestDevice implements RemoteDevice.WriteHandler {
    /**
     * Both values are sent in the device info and mixed into the mode 2 and mode 5 keys, so the
     * app must derive the same keys from what it received.
     */
    static final byte[] SRAND = {1, 2, 3, 4, 5, 6};
    static final String AUTH_KEY = "auth-key-of-the-test-device";

    /** A frame the app wrote: first-protocol frames as type + body, second-protocol ones as code, sn, data. */
    static class Frame {
        final UUID character;
        final int code;
        final int sn;
        final byte[] data;

        Frame(UUID character, int code, int sn, byte[] data) {
            this.character = character;
            this.code = code;
            this.sn = sn;
            this.data = data;
        }
    }

    final String uuid;
    final String mac;
    final int version;
    final RemoteDevice radio;
    /**
     * Every write in arrival order, including writes on other characters, which are stored with
     * code -1.
     */
    final List<Frame> frames = new ArrayList<>();
    /**
     * Null until a pair request arrives unless given at construction; keyOf reads it for modes 4
     * and 5.
     */
    String loginKey;
    boolean refusePair;

    TestDevice(int version, String uuid, String mac, String loginKey) {
        this.version = version;
        this.uuid = uuid;
        this.mac = mac;
        this.loginKey = loginKey;
        // The device always reports an RSSI of -57 and offers the default, info and OTA services.
        radio = new RemoteDevice(mac, -57,
                new BleGattService(BleUuids.DEFAULT_SERVICE_UUID, Arrays.asList(new BleGattCharacter(BleUuids.CONFIG_CHARACTER_UUID),
                        new BleGattCharacter(BleUuids.DEFAULT_CHARACTER_UUID), new BleGattCharacter(BleUuids.DATA_CHARACTER_UUID))),
                new BleGattService(BleUuids.INFO_SERVICE_UUID, Arrays.asList(new BleGattCharacter(BleUuids.INFO_CHARACTER_UUID))),
                new BleGattService(BleUuids.OTA_SERVICE_UUID, Arrays.asList(new BleGattCharacter(BleUuids.OTA_CHARACTERISTIC_UUID))));
        radio.setWriteHandler(this);
        RemoteDevice.place(radio);
    }

    /** Places the device and lists it in the scan (bound when it has a login key). */
    static TestDevice advertise(int version, String uuid, String mac, String loginKey) {
        TestDevice device = new TestDevice(version, uuid, mac, loginKey);
        device.advertise();
        return device;
    }

    void advertise() {
        BLEScanDevBean bean = new BLEScanDevBean();
        bean.devUuId = uuid;
        bean.address = mac;
        bean.deviceName = "dev-" + uuid;
        bean.productId = "pid-test";
        bean.version = version;
        // A device with a login key advertises as bound, which the batch-connect path depends on.
        bean.isBind = loginKey != null;
        BLEScanner.a().advertise(bean);
    }

    /** Runs the main looper for the given time, a tenth of a second at a time. */
    static void settle(long millis) {
        // The loop runs while t is below millis, so settle(200) idles twice and settle(250) idles
        // three times, at t = 0, 100 and 200.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void settle() {
        settle(3000);
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searching from the end returns the latest broadcast with the action, or null when there
        // is none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    Frame last(int code) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).code == code) {
                return frames.get(i);
            }
        }
        return null;
    }

    @Override
    public void onWrite(UUID character, byte[] value) {
        // Writes on other characters are recorded unparsed and never answered.
        if (!BleUuids.DEFAULT_CHARACTER_UUID.equals(character)) {
            frames.add(new Frame(character, -1, 0, value));
            return;
        }
        if (version == 0) {
            // The first byte is read unsigned as the code, so 0x81 gives 129, and the rest becomes
            // the data.
            Frame frame = new Frame(character, value[0] & 0xFF, 0, Arrays.copyOfRange(value, 1, value.length));
            frames.add(frame);
            answerV1(frame);
        } else {
            Frame frame = decodeV2(character, value);
            frames.add(frame);
            answerV2(frame);
        }
    }

    private byte[] deviceInfo() {
        // The info is the bytes {1, 0, 2, 2}, one extra 0 byte for version 2 only, then SRAND and
        // the UTF-8 bytes of AUTH_KEY.
        return ByteArrayUtil.concatList(Arrays.asList(new byte[]{1, 0, 2, 2}, version == 0 ? new byte[0] : new byte[]{0},
                SRAND, AUTH_KEY.getBytes(StandardCharsets.UTF_8)));
    }

    private void answerV1(Frame frame) {
        if (frame.code == 0) {
            reply(ByteArrayUtil.concat(new byte[]{0}, deviceInfo()));
        } else if (frame.code == 5) {
            reply(new byte[]{5, 0});
        } else if (frame.code == 1) {
            // The first data byte gives the key's length; for example, data starting with 6 reads
            // the next six bytes as the key.
            loginKey = new String(frame.data, 1, frame.data[0], StandardCharsets.UTF_8);
            reply(new byte[]{1, (byte) (refusePair ? 1 : 0)});
        }
    }

    private void answerV2(Frame frame) {
        if (frame.code == 0) {
            replyV2(3, 0, 0, deviceInfo());
        } else if (frame.code == 1) {
            // Version 2 takes the last six bytes of the data as the login key. It must be set
            // before the reply, because the mode 5 key below uses it.
            loginKey = new String(frame.data, frame.data.length - 6, 6, StandardCharsets.UTF_8);
            replyV2(5, 1, frame.sn, new byte[]{(byte) (refusePair ? 1 : 0)});
        }
    }

    /** Sends a frame from the device on the config characteristic. */
    void reply(byte[] frame) {
        radio.notifyFrame(BleUuids.CONFIG_CHARACTER_UUID, frame);
    }

    /** Sends a second-protocol frame, encrypted with the key of the mode. */
    void replyV2(int mode, int code, int sn, byte[] data) {
        // Only the first frame of the built request is sent, so data must fit in one frame.
        reply(new BleCommandRequest.Builder().setSn(sn).setCmd(code).setData(data).setDataLength(data.length)
                .setKey(keyOf(mode)).setMode(mode).build().getFrames().get(0));
    }

    private byte[] keyOf(int mode) {
        switch (mode) {
            case 2:
                // Mode 2 is keyed by encode(encode(AUTH_KEY) + SRAND), mode 4 by encode(loginKey)
                // and mode 5 by encode(loginKey + SRAND). Any other mode gets an empty key, and
                // its body is then read without decryption.
                return PacketBuilder.encode(ByteArrayUtil.concat(PacketBuilder.encode(AUTH_KEY.getBytes(StandardCharsets.UTF_8)), SRAND));
            case 4:
                return PacketBuilder.encode(loginKey.getBytes(StandardCharsets.UTF_8));
            case 5:
                return PacketBuilder.encode(ByteArrayUtil.concat(loginKey.getBytes(StandardCharsets.UTF_8), SRAND));
            default:
                return new byte[0];
        }
    }

    /** Mode 1 is keyed by the cloud's auth key, which only the device-info request uses: it is read as code 0. */
    private Frame decodeV2(UUID character, byte[] value) {
        byte[] body = Arrays.copyOfRange(value, 1, value.length);
        // A mode byte of 1 is read as code 0 with empty data, and its body is not decrypted.
        if (value[0] == 1) {
            return new Frame(character, 0, 0, new byte[0]);
        }
        byte[] key = keyOf(value[0]);
        try {
            if (key.length > 0) {
                body = AesStringUtil.decrypt(body, key);
            }
        } catch (Exception e) {
            // A decryption failure fails the test and names the mode instead of yielding a garbled
            // frame.
            throw new AssertionError("device can't decrypt a mode " + value[0] + " frame", e);
        }
        // The decrypted body is a big-endian header: sn in bytes 0–3, code in bytes 4–5 and data
        // length in bytes 6–7, with the data after it. For example, bytes 4–5 of 0x80 0x11 give
        // code 32785.
        int length = ((body[6] & 0xFF) << 8) | (body[7] & 0xFF);
        return new Frame(character, ((body[4] & 0xFF) << 8) | (body[5] & 0xFF),
                ((body[0] & 0xFF) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF),
                Arrays.copyOfRange(body, 8, 8 + length));
    }
}
