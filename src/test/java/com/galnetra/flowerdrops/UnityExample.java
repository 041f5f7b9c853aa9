/*
 * Runs as a single test that prints instead of asserting, so a person can read each plugin's
 * answer in order: launch, Utils, the push toggle, billing, then local notifications.
 * ShadowLog.stream is set first, so log lines, including the UnitySendMessage lines written by the
 * UnityPlayer stub, show up between the printed results. Every section reuses the activity
 * returned by UnityLaunch.start(). Billing is set up in the order the game uses: debug flag,
 * activity, then init, all before any query or purchase. IabHelper.storePays is never set here, so
 * the purchase is reported as unpaid.
 */
package com.galnetra.flowerdrops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.telvirex.sugorokuandroidplugin.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import jo.co.telvirex.growthpushtoggle.CustomGPReceiverService;
import jo.co.telvirex.growthpushtoggle.GrowthPushToggle;
import jp.co.telvirex.billing.AndroidNativeBilling;
import jp.co.telvirex.billing.AndroidNativeBillingUtil;
import telvirex.co.jp.notification.NativeNotificationManager;

/**
 * The start: plays Unity's part. Opens the launcher with the storage permission held, lets the gate
 * open Unity's activity, then calls the plugins as the game's C# does and prints what comes back.
 * What the plugins send to Unity shows in the log lines tagged Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * The ">>>" prefix separates these results from the log lines streamed to the same output.
     */
    private static void print(String call, Object result) {
        System.out.println(">>> " + call + " -> " + result);
    }

    @Test
    public void playUnitysPart() {
        // This must be set before any plugin call, or earlier log lines would not reach standard
        // output.
        ShadowLog.stream = System.out;
        Activity unity = UnityLaunch.start();
        print("launcher opened", unity.getLocalClassName());

        Utils utils = new Utils();
        print("Utils.GetPackageName()", utils.GetPackageName());
        print("Utils.CheckDeviceStatus()", utils.CheckDeviceStatus());
        // Robolectric's StatFs knows only the file systems it is told of: tell it of this machine's disk.
        File files = unity.getFilesDir();
        // Converts the real disk's byte counts into 4096-byte blocks; for example, 409,600,000
        // free bytes become 100,000 blocks. The int casts hold only for disks under 8 TiB, where
        // the block count stays below 2^31.
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096), (int) (files.getFreeSpace() / 4096),
                (int) (files.getUsableSpace() / 4096));
        print("Utils.GetStrageFreeSpaceSize(filesDir)", utils.GetStrageFreeSpaceSize(files.getPath()));
        print("Utils.GetAppTrafficSize()", utils.GetAppTrafficSize());

        NotificationManager nm = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        GrowthPushToggle toggle = new GrowthPushToggle();
        // Sends one push with the toggle off and then one with it on, printing the active
        // notification count after each.
        for (boolean on : new boolean[]{false, true}) {
            toggle.setEnable(unity, on);
            // The intent carries the "from" extra and the extras bundle that the
            // GcmListenerService stub passes to onMessageReceived.
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("from", "1234567890").putExtra("message", "push while " + (on ? "on" : "off"));
            // startCommand calls onStartCommand, which the stub turns into onMessageReceived
            // before stopping the service.
            Robolectric.buildService(CustomGPReceiverService.class, message).create().startCommand(0, 1);
            print("push toggle " + on + ", notifications shown", shadowOf(nm).size());
        }

        AndroidNativeBillingUtil billing = new AndroidNativeBillingUtil();
        billing.setDebug(true);
        billing.passUnityActivity(unity);
        billing.init("base64-public-key", "BillingManager");
        print("getItemInformation", billing.getItemInformation("[\"sku_a\",\"sku_b\"]"));
        billing.getItemInformationAsync("[\"sku_a\",\"sku_b\"]");
        billing.itemPurchase("sku_a", "chara-1");
        // Robolectric records started activities but does not run them, so the purchase screen is
        // built here from the intent that itemPurchase started on the Unity activity.
        Activity screen = Robolectric.buildActivity(AndroidNativeBilling.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        // The purchase screen has opened the store's screen for a result, and the store intent is
        // taken from that request.
        Intent store = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_OK alone does not make a sale; because storePays is false, the IabHelper stub
        // reports that no payment was taken.
        shadowOf(screen).receiveResult(store, Activity.RESULT_OK, new Intent());
        print("purchase screen finishing", screen.isFinishing());
        billing.consumeAsync("sku_a");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
        // The second argument delays the alarm by 60000 ms, and the interval of 0 makes it fire
        // once.
        NativeNotificationManager.SetNotification(1, 60000, 0, Color.BLUE, "ticker", "Flowers", "Your flowers have bloomed",
                "app_icon", "app_icon", "", 1, 1, 1);
        print("alarms set", alarms.getScheduledAlarms().size());
        // Firing sends the alarm's PendingIntent; the idle then lets the receiver run and post
        // notification 1.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(nm).getNotification(1);
        print("notification 1", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
        // Shows which activity the notification's content intent opens when tapped.
        print("tapping it opens", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Schedules notification 2 only to cancel it, so the printed count shows whether the
        // cancel removed its alarm.
        NativeNotificationManager.SetNotification(2, 120000, 0, Color.BLUE, "", "Later", "Cancelled", "", "", "", 0, 0, 0);
        NativeNotificationManager.CancelNotification(2);
        print("alarms left after CancelNotification(2)", alarms.getScheduledAlarms().size());
    }
}
