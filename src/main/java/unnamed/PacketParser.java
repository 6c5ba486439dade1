/*
 * Turns one device frame into a Ret: the first byte picks one of the controller's five keys, the
 * rest is decrypted unless that key is empty, then an 8-byte big-endian header (4-byte sequence
 * number, 2-byte code, 2-byte data length) precedes the data that readReps decodes by code. Keys
 * are fetched from the controller on every parse, so keys set after construction apply. readReps,
 * readDps and readInt report short data by throwing IndexOutOfBoundsException, which parse
 * catches.
 */
package unnamed;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.ble.bean.BLEDpBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.bluetooth.packet.bean.DeviceInfoRep;
import com.tuya.smart.bluetooth.packet.bean.DeviceStatusSendRep;
import com.tuya.smart.bluetooth.packet.bean.DpsReportRep;
import com.tuya.smart.bluetooth.packet.bean.DpsSendRep;
import com.tuya.smart.bluetooth.packet.bean.ErrorRep;
import com.tuya.smart.bluetooth.packet.bean.OTAFileRep;
import com.tuya.smart.bluetooth.packet.bean.OTAOffsetRep;
import com.tuya.smart.bluetooth.packet.bean.OTAResultRep;
import com.tuya.smart.bluetooth.packet.bean.OTASendRep;
import com.tuya.smart.bluetooth.packet.bean.OTAStartRep;
import com.tuya.smart.bluetooth.packet.bean.PairRep;
import com.tuya.smart.bluetooth.packet.bean.Reps;
import com.tuya.smart.bluetooth.packet.bean.Ret;
import com.tuya.smart.bluetooth.packet.bean.Time1ReqRep;
import com.tuya.smart.bluetooth.packet.bean.Time2ReqRep;
import com.tuya.smart.bluetooth.packet.bean.TimeDpsReportRep;
import com.tuya.smart.bluetooth.packet.bean.UnbindRep;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads one notify frame of the second protocol (the layout BleCommandRequest writes), decrypting
 * it with the controller's key for the frame's mode. A body too short for its code gives an
 * ErrorRep; a frame that can't be read at all gives null.
 */
public class PacketParser {
    private static final String TAG = "ble_single_PacketParser";

    /**
     * Only read through its key getters, once per parsed frame.
     */
    private final FallbackBleController controller;

    public PacketParser(FallbackBleController controller) {
        this.controller = controller;
    }

    public Ret parse(byte[] frame) {
        if (frame == null || frame.length < 1) {
            return null;
        }
        // frame[0] is a signed byte, so only the values 1 to 5 map to a key; any other value,
        // negative ones included, gives null.
        byte[] key = keyOf(frame[0]);
        if (key == null) {
            L.e(TAG, "parse: unknown mode " + frame[0]);
            return null;
        }
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
        // An empty key marks a plaintext mode: the body is used as it arrived.
        if (key.length > 0) {
            try {
                body = AesStringUtil.decrypt(body, key);
            } catch (GeneralSecurityException e) {
                L.e(TAG, "parse: decrypt failed " + e.getMessage());
                return null;
            }
        }
        // Fewer than 8 bytes cannot hold the header, so null rather than ErrorRep.
        if (body.length < 8) {
            return null;
        }
        // Example: body 00 00 00 07 80 01 00 05 followed by 5 bytes gives sn 7, code 32769 and
        // length 5.
        int sn = readInt(body, 0, 4);
        // Read unsigned, so codes with the top bit set come out positive: 0x8001 is 32769, not
        // negative.
        int code = readInt(body, 4, 2);
        int length = readInt(body, 6, 2);
        // Extra bytes after 8 + length are ignored; too few give null.
        if (body.length < 8 + length) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(body, 8, 8 + length);
        Reps reps;
        try {
            // Out-of-range array reads throw ArrayIndexOutOfBoundsException and the String
            // constructor throws StringIndexOutOfBoundsException; both subclass
            // IndexOutOfBoundsException, so they are caught here along with readInt's own throw.
            reps = readReps(code, data);
        } catch (IndexOutOfBoundsException e) {
            reps = new ErrorRep();
        }
        // The caller gets both code and sn, so it can match a reply to its request.
        return new Ret(code, sn, reps);
    }

    private byte[] keyOf(int mode) {
        switch (mode) {
            case 1:
                return controller.getSecretKey1();
            case 2:
                return controller.getSecretKey2();
            case 3:
                return controller.getSecretKey3();
            case 4:
                return controller.getSecretKey4();
            case 5:
                return controller.getSecretKey5();
            default:
                return null;
        }
    }

    private static Reps readReps(int code, byte[] data) {
        switch (code) {
            case 0: {
                DeviceInfoRep rep = new DeviceInfoRep();
                // Each version is major.minor from two unsigned bytes, e.g. 3 and 1 give "3.1".
                rep.deviceVersion = (data[0] & 0xFF) + "." + (data[1] & 0xFF);
                rep.protocolVersion = (data[2] & 0xFF) + "." + (data[3] & 0xFF);
                rep.isBind = data[4] != 0;
                // copyOfRange pads with zeros, so data of 6 to 10 bytes still yields a 6-byte
                // srand.
                rep.srand = Arrays.copyOfRange(data, 5, 11);
                // With fewer than 11 bytes the negative count throws, which turns the whole frame
                // into an ErrorRep.
                rep.authKey = new String(data, 11, data.length - 11, StandardCharsets.UTF_8);
                return rep;
            }
            case 1: {
                PairRep rep = new PairRep();
                // A status byte of 0 means bound; any other value means not.
                rep.bindStatus = data[0] == 0;
                return rep;
            }
            case 2: {
                DpsSendRep rep = new DpsSendRep();
                rep.status = data[0];
                return rep;
            }
            case 3: {
                DeviceStatusSendRep rep = new DeviceStatusSendRep();
                rep.status = data[0];
                return rep;
            }
            case 5: {
                UnbindRep rep = new UnbindRep();
                rep.status = data[0];
                return rep;
            }
            case 12: {
                OTAStartRep rep = new OTAStartRep();
                // Example: data 0, 3, 0, 40 gives allowUpdate true, otaVersion 3 and maxLimit 40.
                rep.allowUpdate = data[0] == 0;
                rep.otaVersion = data[1] & 0xFF;
                rep.maxLimit = readInt(data, 2, 2);
                return rep;
            }
            case 13:
                // Layout [1 byte][16 bytes][4][4], 25 bytes in all; the 16-byte copy pads
                // silently, but the readInt at 21 throws when fewer than 25 bytes came.
                return new OTAFileRep(data[0], Arrays.copyOfRange(data, 1, 17), readInt(data, 17, 4), readInt(data, 21, 4));
            case 14: {
                OTAOffsetRep rep = new OTAOffsetRep();
                // Byte 0 is skipped; data 0, 0, 0, 0, 120 gives offset 120.
                rep.offset = readInt(data, 1, 4);
                return rep;
            }
            case 15: {
                OTASendRep rep = new OTASendRep();
                rep.state = data[0];
                return rep;
            }
            case 16: {
                OTAResultRep rep = new OTAResultRep();
                rep.state = data[0];
                return rep;
            }
            // Code 0x8001: the whole data is dps.
            case 32769: {
                DpsReportRep rep = new DpsReportRep();
                rep.bleDpResponseBean = readDps(code, data, 0);
                return rep;
            }
            case 32771: {
                TimeDpsReportRep rep = new TimeDpsReportRep();
                // Code 0x8003: four bytes precede the dps. Data 0, 0, 0, 5, 3, 3, 0, 1, 'b' gives
                // dpTime 5 and dp 3 of type 3 with value "b".
                rep.dpTime = readInt(data, 0, 4);
                rep.bleDpResponseBean = readDps(code, data, 4);
                return rep;
            }
            // Codes 0x8011 and 0x8012 carry nothing this parser reads.
            case 32785:
                return new Time1ReqRep();
            case 32786:
                return new Time2ReqRep();
            default:
                // An unknown code gives an ErrorRep, not null, so the caller still sees its code
                // and sn.
                return new ErrorRep();
        }
    }

    /** The dps in the layout PacketBuilder.buildPacket writes; throws when one is cut off. */
    private static BLEDpResponseBean readDps(int code, byte[] data, int offset) {
        List<BLEDpBean> dps = new ArrayList<>();
        // Each dp is a 4-byte head (id, type, 2-byte length) followed by its value.
        while (offset < data.length) {
            // readInt throws when fewer than 4 head bytes remain.
            int length = readInt(data, offset + 2, 2);
            // Example: at offset 0 with head 2, 2, 0, 4 the dp needs 8 bytes; 7 remaining throws.
            if (offset + 4 + length > data.length) {
                throw new IndexOutOfBoundsException("dp cut off at " + offset);
            }
            dps.add(new BLEDpBean(data[offset] & 0xFF, data[offset + 1] & 0xFF,
                    Arrays.copyOfRange(data, offset + 4, offset + 4 + length)));
            offset += 4 + length;
        }
        // A report with no dps becomes an ErrorRep through parse.
        if (dps.isEmpty()) {
            throw new IndexOutOfBoundsException("no dps");
        }
        return new BLEDpResponseBean(code, dps);
    }

    /** A big-endian unsigned number of size bytes. */
    private static int readInt(byte[] data, int offset, int size) {
        // Checked before the loop, so a short read throws instead of returning a partial number.
        if (offset + size > data.length) {
            throw new IndexOutOfBoundsException("short body");
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Example: bytes 0, 0, 1, 0 give 256; four bytes with the top bit set give a negative
            // int.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
