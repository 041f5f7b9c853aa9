/*
 * Tests NativeNotificationManager's scheduled notifications through the shadow AlarmManager and
 * NotificationManager. SetNotification schedules an alarm; the fire helper sends that alarm's
 * PendingIntent, idles the main looper, and reads the notification posted under the id. The repeat
 * setting is a static that SetRepeat changes, so @After sets it back to 0 after every test. The
 * tests check the alarm's fields, what the shown notification carries, icon fallbacks, and
 * cancelling a repeating alarm.
 */
package telvirex.co.jp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.galnetra.flowerdrops.UnityLaunch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import co.jp.telvirex.permissionhandler.PermissionHandlerActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationManagerTest {

    private Activity unity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        unity = UnityLaunch.start();
        alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void oneShot() {
        // Sets repeating back to off, so a test that turned it on does not change the next test's
        // alarm.
        NativeNotificationManager.SetRepeat(0);
    }

    /**
     * Each call passes a delay of 60000 ms, an interval of 3600000 ms and a red color, and uses
     * one icon name for both icon arguments.
     */
    private void set(int id, String icon) {
        NativeNotificationManager.SetNotification(id, 60000, 3600000, Color.RED, "ticker", "title", "message",
                icon, icon, "", 1, 1, 1);
    }

    /** Fires the next alarm as the system does and returns the notification shown under id. */
    private Notification fire(int id) {
        // Sends the earliest scheduled alarm's PendingIntent; the receiver's work runs only when
        // the looper idles.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void alarmShowsTheStoredNotification() {
        // Reading the time before scheduling bounds the trigger time: it must fall within 5000 ms
        // of now plus 60000.
        long now = System.currentTimeMillis();
        set(7, "app_icon");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval is 0 because repeating is off, even though 3600000 was passed.
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 5000);
        assertEquals(NativeNotificationManager.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The request code equals the notification id, so each id gets its own PendingIntent.
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());

        Notification shown = fire(7);
        assertEquals("title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker", shown.tickerText);
        assertEquals(Color.RED, shown.color);
        // The icon name is looked up as a drawable of the app's package.
        assertEquals(unity.getResources().getIdentifier("app_icon", "drawable", unity.getPackageName()), shown.icon);
        assertTrue(shown.extras.containsKey(Notification.EXTRA_LARGE_ICON));
        assertTrue(shown.sound != null);
        assertEquals(2, shown.vibrate.length);
        // The LED is green even though the notification color is red.
        assertEquals(Color.GREEN, shown.ledARGB);
        // Tapping the notification opens the permission gate rather than Unity's activity
        // directly.
        assertEquals(PermissionHandlerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void emptyOrUnknownIconNamesFallBackToTheAppIcon() {
        int appIcon = unity.getApplicationInfo().icon;
        set(8, "");
        Notification shown = fire(8);
        assertEquals(appIcon, shown.icon);
        assertNull(shown.extras.get(Notification.EXTRA_LARGE_ICON));

        set(10, "no_such_icon");
        assertEquals(appIcon, fire(10).icon);
    }

    @Test
    public void repeatingAlarmUntilCancelled() {
        // Turning repeat on before scheduling makes the 3600000 ms interval take effect.
        NativeNotificationManager.SetRepeat(1);
        set(9, "app_icon");
        assertEquals(3600000, alarms.peekNextScheduledAlarm().getIntervalMs());

        NativeNotificationManager.CancelNotification(9);
        // Cancelling by id leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
