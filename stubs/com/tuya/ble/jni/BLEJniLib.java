// Stand-in for the Tuya SDK's native BLEJniLib: builds and parses the first protocol's frames in a
// plain layout, [type][payload] with big-endian ints, no encryption.
package com.tuya.ble.jni;

import com.tuya.smart.ble.bean.BLEDevInfoBean;
import com.tuya.smart.ble.bean.BLEDpBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.ble.bean.BLEOtaBean;
import com.tuya.smart.ble.bean.ExtTypeResponseBean;
import com.tuya.smart.ble.bean.NormalResponseBean;
import com.tuya.smart.ble.bean.OTA2AccessBean;
import com.tuya.smart.ble.bean.OTA2IndexBean;
import com.tuya.smart.ble.bean.RequestPackage;
import com.tuya.smart.ble.bean.TimeDpResponseBean;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEJniLib {
    private static final BLEJniLib INSTANCE = new BLEJniLib();

    public static BLEJniLib a() {
        return INSTANCE;
    }

    /** Fills out (16 bytes) with the MD5 of value[0..len). */
    public static void madeSessionKey(byte[] value, int len, byte[] out) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(value, 0, len);
            System.arraycopy(md5.digest(), 0, out, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16/CCITT-FALSE of data[0..len). */
    public static long crc4otaPackage(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    // ---- requests (app -> device) ----

    public byte[] c() {
        return new byte[]{0x00};
    }

    public List<RequestPackage> a(String loginKey) {
        return one(frame(0x05, loginKey.getBytes(StandardCharsets.UTF_8)));
    }

    public List<RequestPackage> a(String uuid, String loginKey, byte[] sessionKey) {
        byte[] key = loginKey.getBytes(StandardCharsets.UTF_8);
        return one(frame(0x01, new byte[]{(byte) key.length}, key, uuid.getBytes(StandardCharsets.UTF_8)));
    }

    public List<RequestPackage> a(int[] ids, int[] types, int[] lens, byte[][] data, byte[] key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        for (int i = 0; i < ids.length; i++) {
            out.write(ids[i]);
            out.write(types[i]);
            out.write(lens[i] >> 8);
            out.write(lens[i]);
            out.write(data[i], 0, lens[i]);
        }
        return one(out.toByteArray());
    }

    public List<RequestPackage> h() {
        return one(frame(0x03));
    }

    public List<RequestPackage> g() {
        return one(frame(0x04));
    }

    public List<RequestPackage> f() {
        return one(frame(0x06));
    }

    public List<RequestPackage> a(int subCmd, byte[] body) {
        return one(frame(0x0A, new byte[]{(byte) subCmd}, body));
    }

    public List<RequestPackage> d() {
        return one(frame(0x0C));
    }

    public List<RequestPackage> a(byte[] fileInfo, int len) {
        return one(frame(0x0D, Arrays.copyOf(fileInfo, len)));
    }

    public List<RequestPackage> b(byte[] offset) {
        return one(frame(0x0B, offset));
    }

    public List<RequestPackage> a(byte[] otaData) {
        return one(frame(0x0E, otaData));
    }

    public List<RequestPackage> e() {
        return one(frame(0x0F));
    }

    /** OTA 1.0 end frame carrying the package index the session reached (the packages sent). */
    public byte[] a(int packageIndex) {
        return new byte[]{0x10, (byte) (packageIndex >> 8), (byte) packageIndex};
    }

    private static byte[] frame(int type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static List<RequestPackage> one(byte[] frame) {
        List<RequestPackage> list = new ArrayList<>(1);
        list.add(new RequestPackage(frame));
        return list;
    }

    // ---- parser (device -> app) ----

    /** The bean for one device frame; null when it is empty, too short or of an unknown type. */
    public Object a(byte[] value, byte[] key) {
        if (value == null || value.length == 0) {
            return null;
        }
        int type = value[0] & 0xFF;
        switch (type) {
            case 0x00:
                if (value.length < 11) {
                    return null;
                }
                return new BLEDevInfoBean((value[1] & 0xFF) + "." + (value[2] & 0xFF),
                        (value[3] & 0xFF) + "." + (value[4] & 0xFF),
                        Arrays.copyOfRange(value, 5, 11),
                        new String(value, 11, value.length - 11, StandardCharsets.US_ASCII));
            case 0x01:
            case 0x02:
            case 0x05:
            case 0x0E:
            case 0x0F:
                return value.length < 2 ? null : new NormalResponseBean(type, value[1] & 0xFF, 0, 0);
            case 0x0C:
                return value.length < 5 ? null
                        : new NormalResponseBean(type, value[1] & 0xFF, value[2] & 0xFF, readInt(value, 3, 2));
            case 0x03:
            case 0x04: {
                List<BLEDpBean> dps = readDps(value, 1);
                return dps == null ? null : new BLEDpResponseBean(type, dps);
            }
            case 0x0A: {
                if (value.length < 2) {
                    return null;
                }
                int subType = value[1] & 0xFF;
                if (subType != 133) {
                    return new ExtTypeResponseBean(subType);
                }
                if (value.length < 6) {
                    return null;
                }
                List<BLEDpBean> dps = readDps(value, 6);
                return dps == null ? null
                        : new TimeDpResponseBean(readInt(value, 2, 4), new BLEDpResponseBean(type, dps));
            }
            case 0x0D:
                if (value.length < 26) {
                    return null;
                }
                return new OTA2AccessBean(type, value[1] & 0xFF, Arrays.copyOfRange(value, 2, 18),
                        readInt(value, 18, 4), readInt(value, 22, 4));
            case 0x0B:
                return value.length < 6 ? null : new OTA2IndexBean(value[1] & 0xFF, readInt(value, 2, 4));
            case 0x10:
                return value.length < 2 ? null : new BLEOtaBean(value[1] & 0xFF);
            default:
                return null;
        }
    }

    // dps from offset to the end, each [id][type][len hi][len lo][data]; null when one is cut short
    private static List<BLEDpBean> readDps(byte[] value, int offset) {
        List<BLEDpBean> dps = new ArrayList<>();
        int i = offset;
        while (i < value.length) {
            if (i + 4 > value.length) {
                return null;
            }
            int len = readInt(value, i + 2, 2);
            if (i + 4 + len > value.length) {
                return null;
            }
            dps.add(new BLEDpBean(value[i] & 0xFF, value[i + 1] & 0xFF, Arrays.copyOfRange(value, i + 4, i + 4 + len)));
            i += 4 + len;
        }
        return dps;
    }

    private static int readInt(byte[] value, int offset, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v = (v << 8) | (value[offset + i] & 0xFF);
        }
        return v;
    }
}
