/*
 * Exercises, through TuyaBleFacade against simulated TestDevice radios, the dp and command paths
 * for first-protocol (version 0) and second-protocol (version 2) devices: publishing dps, encoding
 * them by schema, delivering reports to notify listeners, cached versus live status, factory
 * reset, RSSI, connection status and the data channel. pair creates and pairs a device and stores
 * a DeviceBean whose schema gives each dp id its type. Rec serves as every listener and records
 * events as strings in call order, so tests compare whole event lists. setUp clears simulated
 * devices and the scanner so earlier tests' devices don't answer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.RemoteDevice;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.ble.api.BleRssiListener;
import com.tuya.smart.ble.api.DataChannelListener;
import com.tuya.smart.ble.manager.BLEScanner;
import com.tuya.smart.bluetooth.response.OnBleNotifyListener;
import com.tuya.smart.bluetooth.response.OnBleUpgradeListener;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DpsAndCommandsTest {
    /**
     * Static, so it keeps counting across tests; with version 2 and value 0 the MAC is
     * 00:00:00:00:42:00, and each pair gets a distinct last byte.
     */
    private static int nextMac;
    private final TuyaBleFacade facade = TuyaBleFacade.INSTANCE;
    /**
     * Set by pair to the most recently paired device, so pairing again retargets every later
     * facade call that passes devId.
     */
    private String devId;

    /** Records what each listener kind heard, as text. */
    static class Rec implements IResultCallback, OnBleNotifyListener, DataChannelListener, BleRssiListener,
            OnBleUpgradeListener {
        /**
         * Events in arrival order, one string each.
         */
        final List<String> got = new ArrayList<>();

        public void onError(String code, String error) { got.add("error"); }

        public void onSuccess() { got.add("success"); }

        public void a(String dps) { got.add(dps); }

        /**
         * Bytes as Arrays.toString, so a frame holding 7 is recorded as "[7]".
         */
        public void onDataReceived(byte[] data) { got.add(Arrays.toString(data)); }

        /**
         * Code and message joined, e.g. "257 ERROR_DC_PARAM".
         */
        public void onFail(int code, String msg) { got.add(code + " " + msg); }

        /**
         * Recorded as "true -71" for a successful read of -71.
         */
        public void onResult(boolean success, Integer rssi) { got.add(success + " " + rssi); }

        public void a() { got.add("upgraded"); }

        public void a(int progress) { got.add(progress + "%"); }

        public void a(String code, String msg) { got.add("upgrade " + code); }
    }

    @Before
    public void setUp() {
        // Both resets are needed so devices advertised by earlier tests neither answer nor get
        // found.
        RemoteDevice.clearAll();
        BLEScanner.a().reset();
    }

    /** Pairs a new device and puts it in the home data: dps 1 bool, 2 value, 3 string, 4 enum, 5 raw; cached 1 and 3. */
    private TestDevice pair(int version, String name) {
        TestDevice device = TestDevice.advertise(version, "uuid-" + name + "-" + version,
                String.format("00:00:00:00:%02X:%02X", 0x40 + version, nextMac++), null);
        devId = PairingTest.pairNew(device);
        DeviceBean bean = new DeviceBean();
        bean.devId = devId;
        bean.uuid = device.uuid;
        // Dps 1 and 3 form the cache that getAllDpsStatus starts from.
        bean.dps.put("1", true);
        bean.dps.put("3", "a");
        String[] types = {"bool", "value", "string", "enum", "raw"};
        for (int i = 0; i < types.length; i++) {
            // Ids 1 to 5 get the listed types; the range list puts "low" at index 0 and "high" at
            // index 1, the values enum dps encode to.
            bean.schemaMap.put("" + (i + 1), new SchemaBean("" + (i + 1), types[i], "{\"range\":[\"low\",\"high\"]}"));
        }
        TuyaHomeSdk.getDataInstance().addDevice(bean);
        return device;
    }

    private Rec publish(TestDevice device, String dps) {
        Rec callback = new Rec();
        // True only means the request was accepted; success or error reaches the callback after
        // settle.
        assertTrue(facade.publishDps(devId, dps, device.uuid, callback));
        TestDevice.settle(500);
        return callback;
    }

    @Test
    public void publishesDpsEncodedByTheSchema() {
        for (int version : new int[]{0, 2}) {
            TestDevice device = pair(version, "publish");
            assertEquals(Arrays.asList("success"), publish(device, "{\"1\":true,\"2\":25}").got);
            // Frame code 2 holds dp 1 as 1, 1, 0, 1, 1 (id, type bool, length 1, true), then dp 2
            // as 2, 2, 0, 4, 0, 0, 0, 25 (type value, 4-byte big-endian 25).
            assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 2, 2, 0, 4, 0, 0, 0, 25}, device.last(2).data);
        }
    }

    @Test
    public void dpParserEncodesEachSchemaType() {
        DeviceBean bean = new DeviceBean();
        bean.devId = "dev-parser";
        String[] types = {"bool", "value", "string", "enum", "raw", "bitmap"};
        for (int i = 0; i < types.length; i++) {
            bean.schemaMap.put("" + (i + 1), new SchemaBean("" + (i + 1), types[i], "{\"range\":[\"low\",\"high\"]}"));
        }
        TuyaHomeSdk.getDataInstance().addDevice(bean);

        // Ids 7 to 9 have no schema, so their type follows the JSON value: a number gives type 2,
        // a string type 3 and a boolean type 1.
        DpParser.DpParseResult result = DpParser.parse(0, "dev-parser",
                "{\"1\":false,\"2\":-2,\"3\":\"hi\",\"4\":\"high\",\"5\":\"0aff\",\"6\":5,\"7\":9,\"8\":\"x\",\"9\":true}");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), result.dpIdList);
        // Type codes seen here: raw 0, bool 1, value 2, string 3, enum 4, bitmap 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 0, 5, 2, 3, 1), result.dpTypeList);
        // -2 is 4-byte two's complement, "high" is enum index 1, raw hex "0aff" is 10 and -1, and
        // bitmap 5 is 4 bytes like a value.
        byte[][] values = {{0}, {-1, -1, -1, -2}, {'h', 'i'}, {1}, {10, -1}, {0, 0, 0, 5}, {0, 0, 0, 9}, {'x'}, {1}};
        for (int i = 0; i < values.length; i++) {
            assertArrayEquals("dp " + (i + 1), values[i], result.dpValueList.get(i).getData());
        }

        // a value that doesn't fit its schema type, no type at all, an id that is no byte, bad JSON or no dps: nothing
        for (String dps : new String[]{"{\"1\":1}", "{\"2\":\"x\"}", "{\"4\":\"mid\"}", "{\"5\":\"abc\"}",
                "{\"7\":[1]}", "{\"1\":true,\"7\":1.5}", "{\"\":true}", "{\"256\":true}", "{\"99999999999\":1}",
                "{bad", "", "{}"}) {
            // One bad dp empties the whole result, even beside a good one, as in the case with
            // true and 1.5.
            assertTrue(dps, DpParser.parse(2, "dev-parser", dps).dpIdList.isEmpty());
        }
    }

    @Test
    public void publishDpsErrors() throws Exception {
        // An empty file is enough: it only starts an OTA that the device never answers.
        File firmware = File.createTempFile("firmware", ".bin");
        for (int version : new int[]{0, 2}) {
            TestDevice device = pair(version, "publish-errors");
            for (String dps : new String[]{"{}", "not json", "{\"9\":[1]}"}) {
                // publish asserts that publishDps returned true, so invalid dps are accepted and
                // then reported as one "error" through the callback.
                assertEquals(dps, Arrays.asList("error"), publish(device, dps).got);
            }
            // An empty or unknown uuid is refused at once with false.
            assertFalse(facade.publishDps(devId, "{\"1\":true}", "", new Rec()));
            assertFalse(facade.publishDps(devId, "{\"1\":true}", "uuid-unknown", new Rec()));

            device.radio.setFailWrites(true);
            // A failed radio write also ends as a single "error".
            assertEquals(Arrays.asList("error"), publish(device, "{\"1\":true}").got);
            device.radio.setFailWrites(false);

            // the device never answers the OTA start, so the controller stays upgrading
            assertTrue(facade.deviceFirmwareUpgrade(device.uuid, "2.0", firmware.getPath(), new Rec()));
            TestDevice.settle(500);
            int written = device.frames.size();
            assertEquals(Arrays.asList("error"), publish(device, "{\"1\":true}").got);
            // An unchanged frame count shows the publish during the upgrade was refused without
            // writing anything.
            assertEquals(written, device.frames.size());
        }
    }

    @Test
    public void dpReportsReachRegisteredListeners() {
        Rec first = new Rec();
        Rec second = new Rec();
        TestDevice v1 = pair(0, "report");
        assertTrue(facade.registerOnBLENotifyListener(v1.uuid, first));
        // Two listeners on one uuid each receive every report, in the same order.
        assertTrue(facade.registerOnBLENotifyListener(v1.uuid, second));
        // Byte 0 is the code, then one dp: id 1, type bool, length 1, value 0, which gives
        // {"1":false}.
        v1.reply(new byte[]{3, 1, 1, 0, 1, 0});
        // Enum dp 4 with value 1 is rendered by the schema range as "high".
        v1.reply(new byte[]{4, 4, 4, 0, 1, 1});
        // After codes 10 and 133 come four bytes, then dp 2 of type value whose bytes 0, 0, 1, 0
        // give 256.
        v1.reply(new byte[]{10, (byte) 133, 0, 0, 0, 5, 2, 2, 0, 4, 0, 0, 1, 0});
        TestDevice.settle(500);
        List<String> expected = Arrays.asList("{\"1\":false}", "{\"4\":\"high\"}", "{\"2\":256}");
        assertEquals(expected, first.got);
        assertEquals(expected, second.got);
        // The code 10 report is answered with 133, 0.
        assertArrayEquals(new byte[]{(byte) 133, 0}, v1.last(10).data);
        assertNull("a dp answer asks for no new query", v1.last(4));

        facade.unregisterBLENotifyListener(v1.uuid, first);
        v1.reply(new byte[]{3, 1, 1, 0, 1, 1});
        TestDevice.settle(500);
        // After unregistering, first keeps its three entries while second gets the fourth.
        assertEquals(3, first.got.size());
        assertEquals("{\"1\":true}", second.got.get(3));

        Rec v2Listener = new Rec();
        TestDevice v2 = pair(2, "report");
        facade.registerOnBLENotifyListener(v2.uuid, v2Listener);
        // replyV2 takes mode, code, sequence number and data; mode 5 matches the key slot
        // PacketParser reads for the second protocol.
        v2.replyV2(5, 32769, 7, new byte[]{1, 1, 0, 1, 1});
        v2.replyV2(5, 32771, 8, new byte[]{0, 0, 0, 5, 3, 3, 0, 1, 'b'});
        TestDevice.settle(500);
        assertEquals(Arrays.asList("{\"1\":true}", "{\"3\":\"b\"}"), v2Listener.got);
        assertEquals(7, v2.last(32769).sn);
        // Each report is acknowledged with its own code and sequence number and data 0.
        assertArrayEquals(new byte[]{0}, v2.last(32769).data);
        assertEquals(8, v2.last(32771).sn);
    }

    @Test
    public void allDpsStatusIsTheCacheOverwrittenByLiveDps() {
        TestDevice device = pair(0, "all-dps");
        // Before any report the status is just the bean's cached dps.
        assertEquals("{\"1\":true,\"3\":\"a\"}", facade.getAllDpsStatus(devId));
        // One report with two dps: dp 1 false, and dp 4 at enum index 0, giving "low".
        device.reply(new byte[]{3, 1, 1, 0, 1, 0, 4, 4, 0, 1, 0});
        TestDevice.settle(500);
        // Live dps overwrite cached ones by id, and dp 3 keeps its cached "a".
        assertEquals("{\"1\":false,\"3\":\"a\",\"4\":\"low\"}", facade.getAllDpsStatus(devId));
    }

    @Test
    public void resetFactory() {
        for (int version : new int[]{0, 2}) {
            TestDevice device = pair(version, "reset");
            Rec callback = new Rec();
            assertTrue(facade.resetFactory(device.uuid, callback));
            TestDevice.settle(500);
            assertEquals(Arrays.asList("success"), callback.got);
            // The first protocol writes the reset with code 6 and the second with code 5.
            assertTrue(device.last(version == 0 ? 6 : 5) != null);
            assertTrue(device.radio.isConnected());
            TestDevice.settle(1000);
            // Just after the reset both stay connected; a second later only the version 2 device
            // has disconnected.
            assertEquals(version == 0, device.radio.isConnected());

            device = pair(version, "reset-refused");
            // Failing writes turn the reset into one "error".
            device.radio.setFailWrites(true);
            callback = new Rec();
            facade.resetFactory(device.uuid, callback);
            TestDevice.settle(500);
            assertEquals(Arrays.asList("error"), callback.got);
        }
        assertFalse(facade.resetFactory("uuid-unknown", new Rec()));
    }

    @Test
    public void requestRssiAndDeviceStatus() {
        TestDevice device = pair(2, "rssi");
        device.radio.setRssi(-71);
        Rec listener = new Rec();
        facade.requestRssi(devId, listener);
        TestDevice.settle(200);
        assertEquals(Arrays.asList("true -71"), listener.got);
        // An unknown devId returns -1 instead of calling the listener.
        assertEquals(-1, facade.requestRssi("dev-unknown", new Rec()));

        // Values as asserted: 12 for a connected paired device, 10 for an unknown devId, 11
        // between addConnectTask and the connection settling.
        assertEquals(12, facade.getBleDeviceStatus(devId));
        assertEquals(10, facade.getBleDeviceStatus("dev-unknown"));
        DeviceBean bean = new DeviceBean();
        bean.devId = "dev-status";
        bean.uuid = "uuid-status";
        bean.localKey = "abcdef0123456789";
        TuyaHomeSdk.getDataInstance().addDevice(bean);
        TestDevice.advertise(0, bean.uuid, "00:00:00:00:4F:01", "abcdef");
        // addConnectTask takes a JSON array of devIds.
        facade.addConnectTask("[\"dev-status\"]");
        assertEquals(11, facade.getBleDeviceStatus("dev-status"));
        TestDevice.settle();
        assertEquals(12, facade.getBleDeviceStatus("dev-status"));
    }

    @Test
    public void dataChannelCommands() {
        TestDevice device = pair(0, "channel");
        Rec listener = new Rec();
        // Channel frames reach the listener only while the channel is started, so [8], sent after
        // stop, is not recorded.
        facade.sendDataChannelCommand(devId, "start", listener);
        device.radio.notifyFrame(BleUuids.DATA_CHANNEL_UUID, new byte[]{7});
        TestDevice.settle(200);
        facade.sendDataChannelCommand(devId, "stop", listener);
        device.radio.notifyFrame(BleUuids.DATA_CHANNEL_UUID, new byte[]{8});
        TestDevice.settle(200);
        facade.sendDataChannelCommand(devId, "start", listener);
        // The device reply with codes 10 and 132 comes between the restart and the next channel
        // frame.
        device.reply(new byte[]{10, (byte) 132});
        TestDevice.settle(200);
        device.radio.notifyFrame(BleUuids.DATA_CHANNEL_UUID, new byte[]{9});
        TestDevice.settle(200);
        assertEquals(Arrays.asList("[7]", "[9]"), listener.got);

        listener = new Rec();
        facade.sendDataChannelCommand(devId, "pause", listener);
        facade.sendDataChannelCommand("dev-unknown", "start", listener);
        pair(2, "channel");
        facade.sendDataChannelCommand(devId, "start", listener);
        // Events in call order: an unknown command gives 257, an unknown device 256, and the
        // version 2 device paired just before, now devId, gives -1.
        assertEquals(Arrays.asList("257 ERROR_DC_PARAM", "256 ERROR_DC_INIT", "-1 not support"), listener.got);
    }
}
