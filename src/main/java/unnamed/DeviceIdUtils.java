package unnamed;

import com.tuya.smart.sdk.TuyaSdk;

import java.util.TimeZone;

public final class DeviceIdUtils {
    /** The phone's id, as sent to devices with the time. */
    public static String getDeviceId() {
        return MidUtils.getUiId(TuyaSdk.getApplication());
    }

    /** The default time zone's id, e.g. "Asia/Shanghai". */
    public static String getZoneId() {
        return TimeZone.getDefault().getID();
    }
}
