/*
 * Drives firmware upgrades through TuyaBleFacade.deviceFirmwareUpgrade against simulated devices
 * and checks both what the app writes and what the upgrade listener hears. The start reply's
 * version byte picks the path: version 1 gives OTA 1 with 16-byte packages each carrying an index
 * and a BLEJniLib CRC; version 3 gives file info (MD5, length, CRC32), an offset agreed from what
 * the device already holds, and packages no larger than the device's limit, on either protocol.
 * Failures come from refusals, a missing file, a bad file state, a disconnect and a stall
 * watchdog. OtaDevice acknowledges every data package, so tests script only the start, file,
 * offset and end steps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.RemoteDevice;
import com.inuker.bluetooth.library.channel.CRC32;
import com.tuya.ble.jni.BLEJniLib;
import com.tuya.smart.ble.manager.BLEScanner;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TuyaBleFacade facade = TuyaBleFacade.INSTANCE;
    /**
     * Set by writeFirmware and compared against in assertFileInfo and the package checks.
     */
    private byte[] firmware;

    /** What the upgrade listener heard. */
    static class Upgrade implements OnBleUpgradeListener {
        /**
         * Every percentage in the order it arrived.
         */
        final List<Integer> progress = new ArrayList<>();
        int successes;
        int failures;

        @Override
        public void a() {
            successes++;
        }

        @Override
        public void a(int percent) {
            progress.add(percent);
        }

        @Override
        public void a(String code, String msg) {
            failures++;
        }
    }

    /** A device that answers each OTA data package with dataState (first protocol 0x0E, second code 15). */
    static class OtaDevice extends TestDevice {
        OtaDevice(int version, String uuid, String mac) {
            // The null fourth argument matches the other advertised test devices; advertise makes
            // the device findable before pairing.
            super(version, uuid, mac, null);
            advertise();
        }

        @Override
        public void onWrite(UUID character, byte[] value) {
            // super records the frame first, so the last entry is the write being answered.
            super.onWrite(character, value);
            Frame frame = frames.get(frames.size() - 1);
            // Version 0 answers code 0x0E with status 0; other versions answer code 15 with mode
            // 5, the package's sequence number and data 0.
            if (version == 0 && frame.code == 0x0E) {
                reply(new byte[]{0x0E, 0});
            } else if (version != 0 && frame.code == 15) {
                replyV2(5, 15, frame.sn, new byte[]{0});
            }
        }
    }

    @Before
    public void setUp() {
        RemoteDevice.clearAll();
        BLEScanner.a().reset();
    }

    private String writeFirmware(int size) throws Exception {
        firmware = new byte[size];
        // Seeding Random with the size makes equal sizes give identical bytes on every run.
        new Random(size).nextBytes(firmware);
        File file = folder.newFile();
        Files.write(file.toPath(), firmware);
        return file.getPath();
    }

    private Upgrade upgrade(TestDevice device, String path) {
        Upgrade listener = new Upgrade();
        // True means the upgrade was accepted, even for a missing file; the wait lets the start
        // frame be written.
        assertTrue(facade.deviceFirmwareUpgrade(device.uuid, "2.0", path, listener));
        TestDevice.settle(300);
        return listener;
    }

    private static void assertSucceeded(Upgrade listener) {
        TestDevice.settle(300);
        assertEquals(1, listener.successes);
        assertEquals(0, listener.failures);
        // Progress must never decrease and must end at exactly 100.
        for (int i = 1; i < listener.progress.size(); i++) {
            assertTrue(listener.progress.toString(), listener.progress.get(i) >= listener.progress.get(i - 1));
        }
        assertEquals(100, (int) listener.progress.get(listener.progress.size() - 1));
    }

    private static void assertFailed(Upgrade listener) {
        TestDevice.settle(300);
        assertEquals(0, listener.successes);
        // Exactly one failure and no success, so the listener is not called twice.
        assertEquals(1, listener.failures);
    }

    private static int readInt(byte[] data, int offset, int size) {
        // Big-endian like PacketParser.readInt, but without the range check.
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** The file info (after its length and CRC head and the product id) carries MD5, length, CRC32. */
    private void assertFileInfo(byte[] info) throws Exception {
        // With the 8-character product id, at is 8 + 8 + 4 = 20: MD5 at 20 to 35, length at 36 to
        // 39, CRC32 at 40 to 43.
        int at = 8 + "pid-test".length() + 4;
        assertArrayEquals(md5(firmware), Arrays.copyOfRange(info, at, at + 16));
        assertEquals(firmware.length, readInt(info, at + 16, 4));
        assertEquals(CRC32.getCrc(firmware), readInt(info, at + 20, 4));
    }

    /** [state][md5 16][alreadyIndex 4][alreadyCrc 4]: what the device holds already. */
    private static byte[] access(int state, byte[] md5, int already, int crc) {
        // 1 + 16 + 4 + 4 = 25 bytes, the length PacketParser needs for code 13.
        return ByteArrayUtil.concatList(Arrays.asList(new byte[]{(byte) state}, md5,
                KeyParser.encodeInt(already), KeyParser.encodeInt(crc)));
    }

    /** Joins the data of the OTA 2.0 packages [index 2][length 2][crc32 4][data] the app wrote with this code. */
    private static byte[] joined(TestDevice device, int code, int limit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Indexes must run 0, 1, 2 and so on across every frame of the code, with no gap or
        // restart.
        int index = 0;
        for (TestDevice.Frame frame : device.frames) {
            if (frame.code == code) {
                // The chunk is everything after the 8-byte header; its length and CRC32 must match
                // the header.
                byte[] chunk = Arrays.copyOfRange(frame.data, 8, frame.data.length);
                assertEquals(index++, readInt(frame.data, 0, 2));
                assertEquals(chunk.length, readInt(frame.data, 2, 2));
                assertEquals(CRC32.getCrc(chunk), readInt(frame.data, 4, 4));
                assertTrue(chunk.length <= limit);
                out.write(chunk, 0, chunk.length);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void upgradesFirstProtocolDeviceWithOta1() throws Exception {
        TestDevice device = TestDevice.advertise(0, "uuid-ota1", "00:00:00:00:11:01", null);
        PairingTest.pairNew(device);
        Upgrade listener = upgrade(device, writeFirmware(300));
        assertNotNull(device.last(0x0C));
        // Status 0 allows the upgrade, version 1 selects OTA 1, and the last two bytes give limit
        // 0.
        device.reply(new byte[]{0x0C, 0, 1, 0, 0});
        TestDevice.settle(1000);

        List<byte[]> ota = new ArrayList<>();
        for (TestDevice.Frame frame : device.frames) {
            // Frames recorded with code -1 are the OTA 1 writes, the last of them being the end
            // frame.
            if (frame.code == -1) {
                ota.add(frame.data);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each package is [index 2][chunk][crc 2]; 300 bytes in chunks of at most 16 give 18 full
        // chunks and one of 12, 19 in all.
        for (int i = 0; i < ota.size() - 1; i++) {
            byte[] frame = ota.get(i);
            byte[] chunk = Arrays.copyOfRange(frame, 2, frame.length - 2);
            assertEquals(i, readInt(frame, 0, 2));
            assertEquals(BLEJniLib.crc4otaPackage(chunk, chunk.length), readInt(frame, frame.length - 2, 2));
            assertTrue(chunk.length <= 16);
            data.write(chunk, 0, chunk.length);
        }
        assertArrayEquals(firmware, data.toByteArray());
        // The end frame carries the session's index after the last package, i.e. the package count.
        assertArrayEquals(new byte[]{0x10, 0, 19}, ota.get(ota.size() - 1));
        // Status 0 on the end code completes the upgrade.
        device.reply(new byte[]{0x10, 0});
        assertSucceeded(listener);
    }

    @Test
    public void upgradesFirstProtocolDeviceWithOta2FromItsOffset() throws Exception {
        OtaDevice device = new OtaDevice(0, "uuid-ota2", "00:00:00:00:11:02");
        PairingTest.pairNew(device);
        Upgrade listener = upgrade(device, writeFirmware(300));
        // Version 3 with limit 64 selects OTA 2 on the first protocol.
        device.reply(new byte[]{0x0C, 0, 3, 0, 64});
        TestDevice.settle(300);
        assertFileInfo(device.last(0x0D).data);

        byte[] held = Arrays.copyOf(firmware, 100);
        // Right MD5 plus the correct CRC32 of the first 100 bytes lets the app resume at 100.
        device.reply(ByteArrayUtil.concat(new byte[]{0x0D}, access(0, md5(firmware), 100, CRC32.getCrc(held))));
        TestDevice.settle(300);
        // First-protocol offset request: just the 4-byte offset.
        assertArrayEquals(KeyParser.encodeInt(100), device.last(0x0B).data);
        // The confirmation has a leading byte before the 4-byte offset, matching PacketParser's
        // code 14 read from byte 1.
        device.reply(new byte[]{0x0B, 0, 0, 0, 0, 100});
        TestDevice.settle(1000);

        // Only bytes 100 to 299 are sent, 200 bytes in packages of at most 64.
        assertArrayEquals(Arrays.copyOfRange(firmware, 100, 300), joined(device, 0x0E, 64));
        assertNotNull(device.last(0x0F));
        device.reply(new byte[]{0x0F, 0});
        assertSucceeded(listener);
    }

    @Test
    public void upgradesSecondProtocolDevice() throws Exception {
        OtaDevice device = new OtaDevice(2, "uuid-ota-v2", "00:00:00:00:11:03");
        PairingTest.pairNew(device);
        Upgrade listener = upgrade(device, writeFirmware(300));
        assertNotNull(device.last(12));
        // Sequence number 0; limit 40 bounds each package on this path.
        device.replyV2(5, 12, 0, new byte[]{0, 3, 0, 40});
        TestDevice.settle(300);
        assertFileInfo(device.last(13).data);

        byte[] held = Arrays.copyOf(firmware, 120);
        device.replyV2(5, 13, 0, access(0, md5(firmware), 120, CRC32.getCrc(held)));
        TestDevice.settle(300);
        // Second-protocol offset request: a leading 0, then the 4-byte offset 120.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 120}, device.last(14).data);
        device.replyV2(5, 14, 0, new byte[]{0, 0, 0, 0, 120});
        TestDevice.settle(1000);

        // 180 bytes from offset 120, at most 40 per package.
        assertArrayEquals(Arrays.copyOfRange(firmware, 120, 300), joined(device, 15, 40));
        assertNotNull(device.last(16));
        device.replyV2(5, 16, 0, new byte[]{0});
        assertSucceeded(listener);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusalsMissingFileAndBadStatesFail() throws Exception {
        String path = writeFirmware(100);
        OtaDevice v1 = new OtaDevice(0, "uuid-ota-fail-v1", "00:00:00:00:11:04");
        PairingTest.pairNew(v1);
        Upgrade listener = upgrade(v1, path);
        // Start status 1 is a refusal.
        v1.reply(new byte[]{0x0C, 1, 1, 0, 0});
        assertFailed(listener);
        listener = upgrade(v1, path + ".missing");
        // The device allows the upgrade, but the missing file still ends it in one failure.
        v1.reply(new byte[]{0x0C, 0, 1, 0, 0});
        assertFailed(listener);
        listener = upgrade(v1, path);
        v1.reply(new byte[]{0x0C, 0, 3, 0, 64});
        TestDevice.settle(300);
        // File state 1 fails even with the right MD5.
        v1.reply(ByteArrayUtil.concat(new byte[]{0x0D}, access(1, md5(firmware), 0, 0)));
        assertFailed(listener);

        OtaDevice v2 = new OtaDevice(2, "uuid-ota-fail-v2", "00:00:00:00:11:05");
        PairingTest.pairNew(v2);
        listener = upgrade(v2, path);
        v2.replyV2(5, 12, 0, new byte[]{1, 3, 0, 40});
        assertFailed(listener);
        listener = upgrade(v2, path + ".missing");
        v2.replyV2(5, 12, 0, new byte[]{0, 3, 0, 40});
        assertFailed(listener);
        listener = upgrade(v2, path);
        v2.replyV2(5, 12, 0, new byte[]{0, 3, 0, 40});
        TestDevice.settle(300);
        v2.replyV2(5, 13, 0, access(1, md5(firmware), 0, 0));
        assertFailed(listener);
        listener = upgrade(v2, path);
        // Reaches ConnectManager's private controllers field by reflection, so renaming that field
        // breaks this test.
        Field controllers = ConnectManager.class.getDeclaredField("controllers");
        controllers.setAccessible(true);
        ((Map<String, BleController>) controllers.get(ConnectManager.getInstance())).get(v2.uuid).disconnect();
        assertFailed(listener);
    }

    @Test
    public void stalledUpgradeFailsByWatchdogAndHoldsDpsMeanwhile() throws Exception {
        OtaDevice device = new OtaDevice(0, "uuid-ota-stall", "00:00:00:00:11:06");
        String devId = PairingTest.pairNew(device);
        Upgrade listener = upgrade(device, writeFirmware(100));
        device.reply(new byte[]{0x0C, 0, 3, 0, 64});
        TestDevice.settle(300);
        // Right MD5, wrong CRC32 of the held prefix: start again from 0.
        device.reply(ByteArrayUtil.concat(new byte[]{0x0D}, access(0, md5(firmware), 50, 1)));
        TestDevice.settle(300);
        // A wrong CRC32 discards the held bytes, so the offset request is 0.
        assertArrayEquals(KeyParser.encodeInt(0), device.last(0x0B).data);

        final List<String> results = new ArrayList<>();
        IResultCallback callback = new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                results.add(error);
            }

            @Override
            public void onSuccess() {
                results.add("ok");
            }
        };
        assertTrue(facade.publishDps(devId, "{\"1\":true}", device.uuid, callback));
        // No failure 28 seconds into the stall, one after 2 more, so the watchdog fires in
        // between.
        TestDevice.settle(28000);
        assertEquals(0, listener.failures);
        TestDevice.settle(2000);
        assertEquals(1, listener.failures);
        assertEquals(0, listener.successes);

        assertTrue(facade.publishDps(devId, "{\"1\":true}", device.uuid, callback));
        TestDevice.settle(300);
        // The publish during the upgrade is accepted but answered with "now is upgrade ota"; once
        // the watchdog ends the upgrade, the next one succeeds.
        assertEquals(Arrays.asList("now is upgrade ota", "ok"), results);
        // The device never confirmed offset 0, so no data package was sent.
        assertNull(device.last(0x0E));
        // The successful publish reached the device as a code 0x02 write.
        assertNotNull(device.last(0x02));
    }
}
