package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.ble.bean.BLEDpBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns a dps JSON object such as {"1":true,"2":25} into dp ids, types and encoded values, typed
 * by the device's schema in the home data (or, for a dp the schema lacks, by the JSON value).
 * Bad JSON, no dps, or a dp that can't be encoded give an empty result.
 */
public final class DpParser {
    private static final String TAG = "ble_single_DpParser";

    public static class DpValue {
        private final byte[] data;

        DpValue(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public int getLen() {
            return data.length;
        }
    }

    public static class DpParseResult {
        public List<Integer> dpIdList = new ArrayList<>();
        public List<Integer> dpTypeList = new ArrayList<>();
        public List<DpValue> dpValueList = new ArrayList<>();
    }

    public static DpParseResult parse(int mode, String devId, String dps) {
        DpParseResult result = new DpParseResult();
        JSONObject json;
        try {
            json = JSONObject.parseObject(dps);
        } catch (JSONException e) {
            L.e(TAG, "parse: bad dps " + dps);
            return result;
        }
        if (json == null) {
            return result;
        }
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        Map<String, SchemaBean> schemaMap = device != null ? device.getSchemaMap() : null;
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            SchemaBean schema = schemaMap != null ? schemaMap.get(entry.getKey()) : null;
            int type = schema != null ? typeOf(schema.getSchemaType()) : typeOf(entry.getValue());
            byte[] data = type < 0 ? null : encode(type, entry.getValue(), schema);
            if (data == null || !entry.getKey().matches("[0-9]{1,3}") || Integer.parseInt(entry.getKey()) > 255) {
                L.e(TAG, "parse mode " + mode + ": dp " + entry.getKey() + " can't be encoded: " + entry.getValue());
                return new DpParseResult();
            }
            result.dpIdList.add(Integer.parseInt(entry.getKey()));
            result.dpTypeList.add(type);
            result.dpValueList.add(new DpValue(data));
        }
        return result;
    }

    private static int typeOf(String schemaType) {
        if (schemaType == null) {
            return -1;
        }
        switch (schemaType) {
            case "raw":
                return BLEDpBean.TYPE_RAW;
            case "bool":
                return BLEDpBean.TYPE_BOOL;
            case "value":
                return BLEDpBean.TYPE_VALUE;
            case "string":
                return BLEDpBean.TYPE_STRING;
            case "enum":
                return BLEDpBean.TYPE_ENUM;
            case "bitmap":
                return BLEDpBean.TYPE_BITMAP;
            default:
                return -1;
        }
    }

    private static int typeOf(Object value) {
        if (value instanceof Boolean) {
            return BLEDpBean.TYPE_BOOL;
        }
        if (value instanceof Integer || value instanceof Long) {
            return BLEDpBean.TYPE_VALUE;
        }
        if (value instanceof String) {
            return BLEDpBean.TYPE_STRING;
        }
        return -1;
    }

    /** The value's bytes for the type, or null when the value doesn't fit it. */
    private static byte[] encode(int type, Object value, SchemaBean schema) {
        switch (type) {
            case BLEDpBean.TYPE_BOOL:
                return value instanceof Boolean ? new byte[]{(byte) ((Boolean) value ? 1 : 0)} : null;
            case BLEDpBean.TYPE_VALUE:
            case BLEDpBean.TYPE_BITMAP:
                return value instanceof Integer || value instanceof Long ? KeyParser.encodeInt(((Number) value).intValue()) : null;
            case BLEDpBean.TYPE_STRING:
                return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : null;
            case BLEDpBean.TYPE_ENUM: {
                JSONArray range = schema.getProperty() == null ? null
                        : JSONObject.parseObject(schema.getProperty()).getJSONArray("range");
                int index = range == null ? -1 : range.indexOf(value);
                return index < 0 ? null : new byte[]{(byte) index};
            }
            default:
                return value instanceof String && ((String) value).matches("([0-9a-fA-F]{2})*")
                        ? KeyParser.parseHexKey((String) value) : null;
        }
    }
}
