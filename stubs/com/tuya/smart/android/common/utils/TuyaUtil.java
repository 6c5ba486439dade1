// Stand-in for the Tuya SDK's TuyaUtil: the application's label.
package com.tuya.smart.android.common.utils;

import android.content.Context;

public final class TuyaUtil {
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
