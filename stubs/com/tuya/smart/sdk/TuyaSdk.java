// Stand-in for the Tuya SDK entry point: holds the Application the app starts it with.
package com.tuya.smart.sdk;

import android.app.Application;

public final class TuyaSdk {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
