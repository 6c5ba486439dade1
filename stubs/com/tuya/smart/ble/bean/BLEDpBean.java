// Stand-in for the Tuya SDK's BLEDpBean: one data point as the device sent it (id, type, raw bytes).
package com.tuya.smart.ble.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.bean.SchemaBean;

public class BLEDpBean {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_VALUE = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_ENUM = 4;
    public static final int TYPE_BITMAP = 5;

    private final int id;
    private final int type;
    private final byte[] data;

    public BLEDpBean(int id, int type, byte[] data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public int getId() { return id; }

    public int getType() { return type; }

    public byte[] getData() { return data; }

    /** Bool as Boolean, value and bitmap as a big-endian Integer, string as text, raw as hex. */
    public Object getDpValueExceptEnum() {
        switch (type) {
            case TYPE_BOOL:
                return data.length > 0 && data[0] != 0;
            case TYPE_VALUE:
            case TYPE_BITMAP:
            case TYPE_ENUM:
                int v = 0;
                for (byte b : data) {
                    v = (v << 8) | (b & 0xFF);
                }
                return v;
            case TYPE_STRING:
                return new String(data, java.nio.charset.StandardCharsets.UTF_8);
            default:
                StringBuilder sb = new StringBuilder();
                for (byte b : data) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
        }
    }

    /** The enum index looked up in the schema's "range"; the index itself when there is none. */
    public Object getDpValueEnum(SchemaBean schema) {
        int index = (Integer) getDpValueExceptEnum();
        if (schema != null && schema.getProperty() != null) {
            JSONArray range = JSONObject.parseObject(schema.getProperty()).getJSONArray("range");
            if (range != null && index < range.size()) {
                return range.getString(index);
            }
        }
        return index;
    }
}
