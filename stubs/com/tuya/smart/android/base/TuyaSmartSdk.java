// Stand-in for the Tuya SDK's TuyaSmartSdk: the Application that TuyaSdk was started with.
package com.tuya.smart.android.base;

import android.app.Application;

import com.tuya.smart.sdk.TuyaSdk;

public final class TuyaSmartSdk {
    public static Application getApplication() {
        return TuyaSdk.getApplication();
    }
}
