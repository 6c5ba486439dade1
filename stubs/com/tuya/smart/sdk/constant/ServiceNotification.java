// Stand-in for the Tuya SDK's ServiceNotification: holds the notification its service shows.
package com.tuya.smart.sdk.constant;

import android.app.Notification;

public final class ServiceNotification {
    private static final ServiceNotification INSTANCE = new ServiceNotification();
    private Notification notification;

    public static ServiceNotification getInstance() {
        return INSTANCE;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
