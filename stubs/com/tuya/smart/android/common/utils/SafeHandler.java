// Stand-in for the Tuya SDK's SafeHandler: a Handler that hands its messages to a callback.
package com.tuya.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {
    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
