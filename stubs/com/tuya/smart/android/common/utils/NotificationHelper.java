// Stand-in for the Tuya SDK's NotificationHelper: builds a Notification from the values it is given.
package com.tuya.smart.android.common.utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;

public final class NotificationHelper {
    public static class Builder {
        private final Context context;
        private String channelId;
        private int smallIconRes;
        private int largeIconRes;
        private boolean autoCancel;
        private String title;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChannelId(String channelId) { this.channelId = channelId; return this; }

        public Builder setSmallIconRes(int res) { this.smallIconRes = res; return this; }

        public Builder setLargeIconRes(int res) { this.largeIconRes = res; return this; }

        public Builder setAutoCancel(boolean autoCancel) { this.autoCancel = autoCancel; return this; }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setText(String text) { this.text = text; return this; }

        public Notification build() {
            return new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIconRes)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes))
                    .setAutoCancel(autoCancel)
                    .setContentTitle(title)
                    .setContentText(text)
                    .build();
        }
    }
}
