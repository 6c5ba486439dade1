package unnamed;

import android.content.Intent;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * Tells the app's pairing side each pairing result, as one broadcast from the application.
 */
public class ConfigResultDispatcher {
    private static final String TAG = "ble_single_Dispatcher";
    public static final String ACTION_CONFIG_SUCCESS = "unnamed.action.BLE_CONFIG_SUCCESS";
    public static final String ACTION_CONFIG_ERROR = "unnamed.action.BLE_CONFIG_ERROR";

    public void dispatchSuccess(String devId, String uuid, String name) {
        L.d(TAG, "dispatchSuccess devId = " + devId + ", uuid = " + uuid);
        Intent intent = new Intent(ACTION_CONFIG_SUCCESS)
                .putExtra("devId", devId)
                .putExtra("uuid", uuid)
                .putExtra("name", name)
                .putExtra("homeId", TuyaBleFacade.INSTANCE.getHomeId());
        send(intent);
    }

    public void dispatchError(String uuid, String code, String name, String msg) {
        L.e(TAG, "dispatchError uuid = " + uuid + ", code = " + code + ", msg = " + msg);
        Intent intent = new Intent(ACTION_CONFIG_ERROR)
                .putExtra("uuid", uuid)
                .putExtra("code", code)
                .putExtra("name", name)
                .putExtra("msg", msg);
        send(intent);
    }

    private void send(Intent intent) {
        intent.setPackage(TuyaSdk.getApplication().getPackageName());
        TuyaSdk.getApplication().sendBroadcast(intent);
    }
}
