// Stand-in for the Tuya SDK's DeviceBean: one device of the home data.
package com.tuya.smart.sdk.bean;

import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;

public class DeviceBean {
    public String devId;
    public String uuid;
    public String localKey;
    public String productId;
    public Map<String, Object> dps = new HashMap<>();
    public Map<String, SchemaBean> schemaMap = new HashMap<>();
    private Boolean isOnline = false;

    public Map<String, Object> getDps() { return dps; }

    public Map<String, SchemaBean> getSchemaMap() { return schemaMap; }

    public Boolean getIsOnline() { return isOnline; }

    public void setIsOnline(Boolean isOnline) { this.isOnline = isOnline; }
}
