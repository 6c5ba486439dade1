package unnamed;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.ble.bean.BLEDpBean;
import com.tuya.smart.ble.bean.BLEDpResponseBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the latest value of each dp the device reported, and posts each report to the controller
 * as message 300 with a Result whose obj is the report's dps JSON, e.g. {"1":true}.
 */
class DeviceStore {
    private static final String TAG = "ble_single_DeviceStore";

    private final Handler handler;
    private final Map<Integer, BLEDpBean> latest = new LinkedHashMap<>();
    private String address;
    private String devId;

    DeviceStore(Handler handler) {
        this.handler = handler;
    }

    synchronized void save(String address, String devId) {
        this.address = address;
        this.devId = devId;
    }

    synchronized void updateDps(int time, BLEDpResponseBean response) {
        L.d(TAG, "updateDps address = " + address + ", time = " + time + ", " + response);
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        Map<String, SchemaBean> schemaMap = device != null ? device.getSchemaMap() : null;
        JSONObject dps = new JSONObject(true);
        for (BLEDpBean dp : response.getDpList()) {
            latest.put(dp.getId(), dp);
            String id = String.valueOf(dp.getId());
            dps.put(id, dp.getType() == BLEDpBean.TYPE_ENUM
                    ? dp.getDpValueEnum(schemaMap != null ? schemaMap.get(id) : null)
                    : dp.getDpValueExceptEnum());
        }
        handler.sendMessage(handler.obtainMessage(300, new Result(dps.toJSONString())));
    }

    /** The latest value of every dp reported so far; null before the first report. */
    synchronized BLEDpResponseBean getDpResponse() {
        return latest.isEmpty() ? null : new BLEDpResponseBean(0, new ArrayList<>(latest.values()));
    }
}
