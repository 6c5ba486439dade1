// Stand-in for the Tuya SDK's log helper: forwards to android.util.Log.
package com.tuya.smart.android.common.utils;

import android.util.Log;

public final class L {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void v(String tag, String msg) { Log.v(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
}
