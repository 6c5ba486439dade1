/*
 * Tests BLE pairing through the facade against TestDevice objects played on the radio library.
 * Each test advertises a device in the scanner and starts pairing with configTuyaBleDevice, or a
 * batch connect with addConnectTask. It then runs the main looper through TestDevice.settle and
 * checks the result broadcast, the frames the device received, the local key held by the cloud and
 * the status from getBleDeviceStatus. Protocol versions 0 and 2 are both covered. RemoteDevice and
 * the scanner keep static state, so setUp resets both before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.inuker.bluetooth.library.RemoteDevice;
import com.tuya.smart.android.network.CloudServer;
import com.tuya.smart.ble.manager.BLEScanner;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * The facade is a shared singleton, and setUp does not reset it; only the radio and the
     * scanner are cleared.
     */
    private final TuyaBleFacade facade = TuyaBleFacade.INSTANCE;

    @Before
    public void setUp() {
        RemoteDevice.clearAll();
        BLEScanner.a().reset();
    }

    /** Pairs a new device by uuid; returns the devId the success broadcast carries. */
    static String pairNew(TestDevice device) {
        // The home id 42 must come back in the success broadcast's homeId extra, which the checks
        // below assert.
        TuyaBleFacade.INSTANCE.configTuyaBleDevice(42, device.uuid);
        TestDevice.settle();
        Intent success = TestDevice.lastBroadcast(ConfigResultDispatcher.ACTION_CONFIG_SUCCESS);
        assertNotNull(success);
        assertEquals(device.uuid, success.getStringExtra("uuid"));
        // A default of -1 makes a missing homeId extra fail the check rather than match.
        assertEquals(42, success.getLongExtra("homeId", -1));
        return success.getStringExtra("devId");
    }

    private void pairsNewDevice(int version, String uuid, String mac) {
        TestDevice device = TestDevice.advertise(version, uuid, mac, null);
        String devId = pairNew(device);
        String localKey = CloudServer.get().localKeyOf(devId);
        assertNotNull("registered and activated in the cloud", localKey);
        // The device stores whatever login key the pair request carried. Here that key is the
        // first six characters of the cloud's local key, for example "abcdef" from
        // "abcdef0123456789".
        assertEquals(localKey.substring(0, 6), device.loginKey);
        // In these tests, 12 is the status of a paired, connected device and 10 that of a device
        // whose link is gone or that was never connected.
        assertEquals(12, facade.getBleDeviceStatus(devId));
    }

    @Test
    public void pairsNewDeviceOnFirstProtocol() {
        pairsNewDevice(0, "uuid-pair-v1", "00:00:00:00:01:01");
    }

    @Test
    public void pairsNewDeviceOnSecondProtocol() {
        pairsNewDevice(2, "uuid-pair-v2", "00:00:00:00:01:02");
    }

    @Test
    public void pairingErrors() {
        // This uuid was never advertised, so pairing ends with error code "10003" within 200 ms.
        facade.configTuyaBleDevice(1, "uuid-not-scanned");
        TestDevice.settle(200);
        Intent error = TestDevice.lastBroadcast(ConfigResultDispatcher.ACTION_CONFIG_ERROR);
        assertEquals("10003", error.getStringExtra("code"));
        assertEquals("uuid-not-scanned", error.getStringExtra("uuid"));

        for (int version : new int[]{0, 2}) {
            TestDevice device = TestDevice.advertise(version, "uuid-refuse-" + version, "00:00:00:00:02:0" + version, null);
            // With refusePair set, the device answers the pair request with a nonzero result. The
            // app must then broadcast code "107" and disconnect, for both protocol versions.
            device.refusePair = true;
            facade.configTuyaBleDevice(1, device.uuid);
            TestDevice.settle();
            error = TestDevice.lastBroadcast(ConfigResultDispatcher.ACTION_CONFIG_ERROR);
            assertEquals(device.uuid, error.getStringExtra("uuid"));
            assertEquals("107", error.getStringExtra("code"));
            assertFalse(device.radio.isConnected());
        }

        TestDevice device = TestDevice.advertise(0, "uuid-drop", "00:00:00:00:02:09", null);
        String devId = pairNew(device);
        // When the link drops after a successful pairing, the app broadcasts code "1001" and the
        // status falls back to 10.
        device.radio.dropLink();
        TestDevice.settle(200);
        error = TestDevice.lastBroadcast(ConfigResultDispatcher.ACTION_CONFIG_ERROR);
        assertEquals("1001", error.getStringExtra("code"));
        assertEquals(10, facade.getBleDeviceStatus(devId));
    }

    @Test
    public void batchPairsKnownDevicesWithTheirLoginKey() {
        for (int version : new int[]{0, 2}) {
            DeviceBean bean = new DeviceBean();
            bean.devId = "dev-batch-" + version;
            bean.uuid = "uuid-batch-" + version;
            bean.localKey = "abcdef0123456789";
            bean.productId = "pid-test";
            TuyaHomeSdk.getDataInstance().addDevice(bean);

            // The task is a JSON array of devIds. "dev-unknown" has no bean in the home data, yet
            // the scan still starts for the known id.
            facade.addConnectTask("[\"" + bean.devId + "\",\"dev-unknown\"]");
            TestDevice.settle(200);
            assertTrue(BLEScanner.a().isScanning());
            // The device is advertised only after the scan has started, and it is marked as bound
            // because it has a login key.
            TestDevice device = TestDevice.advertise(version, bean.uuid, "00:00:00:00:03:0" + version, "abcdef");
            TestDevice.settle();

            assertEquals(12, facade.getBleDeviceStatus(bean.devId));
            assertEquals("paired with the local key's first six characters", "abcdef", device.loginKey);
            // A known device is paired with the six-character prefix of its stored localKey. The
            // cloud therefore never issues a key for it.
            assertNull("no register / activate", CloudServer.get().localKeyOf(bean.devId));
            assertTrue(bean.getIsOnline());
            device.radio.dropLink();
            TestDevice.settle(200);
            assertFalse(bean.getIsOnline());
        }
    }

    /** The time of the fields [year - 2000, month, day, hour, minute, second] read in the default zone. */
    private static long localMillis(byte[] data, int at) {
        // clear() zeroes the fields that are not set, such as milliseconds. The month byte is
        // reduced by one because Calendar months count from zero, so a byte of 1 becomes 0.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + data[at], data[at + 1] - 1, data[at + 2], data[at + 3], data[at + 4], data[at + 5]);
        return calendar.getTimeInMillis();
    }

    @Test
    public void answersTimeRequestsWithTheCloudTime() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone other than UTC makes the local wall-time check differ from a UTC reading.
        // The finally block restores the old default so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            answersTimeRequests();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void answersTimeRequests() {
        // The start time is floored to whole seconds because the local-time answers carry only
        // second fields. Without the floor, an answer in the same second could read as earlier
        // than the start.
        long before = System.currentTimeMillis() / 1000 * 1000;
        TestDevice v1 = TestDevice.advertise(0, "uuid-time-v1", "00:00:00:00:04:01", null);
        pairNew(v1);
        // A version 0 frame of type 10 with body byte 129 asks for the time. The answer's data
        // holds 129 followed by 13 ASCII digits of epoch milliseconds.
        v1.reply(new byte[]{10, (byte) 129});
        TestDevice.settle(500);
        TestDevice.Frame answer = v1.last(10);
        assertEquals(129, answer.data[0] & 0xFF);
        long millis = Long.parseLong(new String(answer.data, 1, 13, StandardCharsets.UTF_8));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        // Body byte 130 asks for the time as local fields, which localMillis reads from offset 1.
        v1.reply(new byte[]{10, (byte) 130});
        TestDevice.settle(500);
        answer = v1.last(10);
        assertEquals(130, answer.data[0] & 0xFF);
        millis = localMillis(answer.data, 1);
        assertTrue("local wall time", millis >= before && millis <= System.currentTimeMillis());

        TestDevice v2 = TestDevice.advertise(2, "uuid-time-v2", "00:00:00:00:04:02", null);
        pairNew(v2);
        // Version 2 time requests are sent in mode 5 with codes 32785 and 32786, and each answer
        // must echo its request's sn of 77 or 78.
        v2.replyV2(5, 32785, 77, new byte[0]);
        v2.replyV2(5, 32786, 78, new byte[0]);
        TestDevice.settle(500);
        answer = v2.last(32785);
        assertEquals(77, answer.sn);
        millis = Long.parseLong(new String(answer.data, 0, 13, StandardCharsets.UTF_8));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        assertEquals(78, v2.last(32786).sn);
        millis = localMillis(v2.last(32786).data, 0);
        assertTrue("local wall time", millis >= before && millis <= System.currentTimeMillis());
        // The local-time answer is seven bytes plus the zone id's length.
        assertEquals(7 + DeviceIdUtils.getZoneId().length(), v2.last(32786).data.length);
    }

    @Test
    public void notifyNoneForScanDropsPendingTargets() {
        DeviceBean bean = new DeviceBean();
        bean.devId = "dev-none";
        bean.uuid = "uuid-none";
        bean.localKey = "abcdef0123456789";
        TuyaHomeSdk.getDataInstance().addDevice(bean);
        facade.addConnectTask("[\"dev-none\"]");
        TestDevice.settle(200);

        // The pending target is dropped, so a later advertisement of the bound device gets no
        // writes and its status stays at 10.
        facade.notifyNoneForScan();
        assertFalse(BLEScanner.a().isScanning());
        BLEScanner.a().d();
        TestDevice device = TestDevice.advertise(0, bean.uuid, "00:00:00:00:05:01", "abcdef");
        TestDevice.settle();
        assertTrue(device.radio.getWrites().isEmpty());
        assertEquals(10, facade.getBleDeviceStatus("dev-none"));
    }
}
