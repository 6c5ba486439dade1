package unnamed;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Marks a device of the home data online or offline.
 */
public final class DeviceStateUpdater {
    private static final String TAG = "ble_single_StateUpdater";

    public static void update(String devId, boolean online) {
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        L.d(TAG, "update devId = " + devId + ", online = " + online + ", known = " + (device != null));
        if (device != null) {
            device.setIsOnline(online);
        }
    }
}
