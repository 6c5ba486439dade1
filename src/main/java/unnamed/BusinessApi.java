package unnamed;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.ble.bean.BLEActiveBean;
import com.tuya.smart.ble.bean.BLERegisterBean;
import com.tuya.smart.bluetooth.bean.AuthKeyBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud requests of pairing: one request each.
 */
public class BusinessApi extends Business {

    public void register(String uuid, String authKey, String productId, String mac,
                         ResultListener<BLERegisterBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("authKey", authKey);
        params.put("productId", productId);
        params.put("mac", mac);
        asyncRequest("ble.device.register", params, listener);
    }

    public void activate(String devId, String authKey, String productId, String pv, String dv,
                         ResultListener<BLEActiveBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("devId", devId);
        params.put("authKey", authKey);
        params.put("productId", productId);
        params.put("pv", pv);
        params.put("dv", dv);
        asyncRequest("ble.device.activate", params, listener);
    }

    public void updateFirmwareInfo(String devId, String dv, String pv, ResultListener<Boolean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("devId", devId);
        params.put("dv", dv);
        params.put("pv", pv);
        asyncRequest("ble.device.firmware.update", params, listener);
    }

    /** The cloud's time in seconds. */
    public void getServerTime(ResultListener<Long> listener) {
        asyncRequest("ble.server.time", new HashMap<String, String>(), listener);
    }

    public void getAuthKey(String uuid, ResultListener<AuthKeyBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        asyncRequest("ble.device.auth.key", params, listener);
    }
}
