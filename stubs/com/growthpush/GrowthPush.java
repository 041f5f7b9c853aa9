/*
 * The receive handler posts each pushed message under one fixed tag and id, so each new push
 * replaces the previous one.
 */
package com.growthpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Small replacement for the GrowthPush SDK (not available here), with only what the plugins call:
 * a logger that writes to Android's log, and a receive handler that shows a pushed message as a
 * notification of the app.
 */
public class GrowthPush {

    private static final GrowthPush instance = new GrowthPush();
    private final Logger logger = new Logger();
    private final ReceiveHandler receiveHandler = new ReceiveHandler();

    public static GrowthPush getInstance() {
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public ReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    public static class Logger {
        public void info(String message) {
            Log.i("GrowthPush", message);
        }
    }

    public static class ReceiveHandler {
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentText(message)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .build();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify("GrowthPush", 0, notification);
        }
    }
}
