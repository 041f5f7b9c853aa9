/*
 * Schedules local notifications for a Unity game with AlarmManager and shows them when the alarm
 * fires. SetNotification writes the notification's text, icon names and flags to the LOCAL_PUSH
 * preferences and sets an alarm whose broadcast comes back to this receiver; onReceive reads those
 * preferences and builds the notification. The preferences hold one set of values that each call
 * clears and rewrites, so any alarm that fires shows the content stored last. SetRepeat must be
 * called before SetNotification to get a repeating alarm, and the id serves as both the alarm's
 * request code and the notification id.
 */
package telvirex.co.jp.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class NativeNotificationManager extends BroadcastReceiver
{

    /**
     * Read by each later SetNotification call and stays as set until SetRepeat is called again.
     */
    private static boolean IsRepeatNotification = false;
    private static String CreatedChannel = "";

    private static final String ID = "id";
    private static final String TICKER = "ticker";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String L_ICON = "l_icon";
    private static final String S_ICON = "s_icon";
    private static final String COLOR = "color";
    private static final String SOUND = "sound";
    private static final String LIGHT = "light";
    private static final String VIBRATE = "vibrate";

    /**
     * Any positive rep enables repeating; zero or a negative value disables it.
     */
    public static void SetRepeat(int rep) { IsRepeatNotification = (rep > 0); }

    public static void SetNotification(int id, long milliSeconds, long repTime, int color, String ticker, String title, String message, String lIcon, String sIcon, String channel, int sound, int vibrate, int lights )
    {
        // Unity's current activity is the context for alarms and preferences, so this must run
        // while the Unity player has one.
        Activity activity = UnityPlayer.currentActivity;

        AlarmManager am = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);

        Intent intent = new Intent(activity, NativeNotificationManager.class );

        SharedPreferences localpush = activity.getSharedPreferences("LOCAL_PUSH", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = localpush.edit();
        // Clearing first means no key from an earlier call survives into this notification.
        editor.clear();

        editor.putString(TICKER, ticker);
        editor.putString(TITLE, title);
        editor.putString(MESSAGE, message);
        editor.putString(L_ICON, lIcon);
        editor.putString(S_ICON, sIcon);
        editor.putInt(ID, id);
        editor.putInt(COLOR, color);
        // The int arguments become booleans here: any positive value turns that effect on.
        editor.putBoolean(SOUND, sound > 0);
        editor.putBoolean(LIGHT, lights > 0);
        editor.putBoolean(VIBRATE, vibrate > 0);
        // commit writes synchronously, so the values are saved before the alarm is set.
        editor.commit();

        if (IsRepeatNotification) {
            // The first trigger is milliSeconds from now, e.g. 60000 fires about a minute later,
            // then every repTime milliseconds; request code id lets CancelNotification find this
            // alarm.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, repTime, PendingIntent.getBroadcast(activity, id, intent, 0));
        }
        else
        {
            // On API 23 and above setExact asks for delivery at the exact time; older versions use
            // set.
            if (Build.VERSION.SDK_INT >= 23) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, PendingIntent.getBroadcast(activity, id, intent, 0));
            }
            else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliSeconds, PendingIntent.getBroadcast(activity, id, intent, 0));
            }
        }
    }

    public static void CancelNotification(int id)
    {
        Activity activity = UnityPlayer.currentActivity;

        AlarmManager am = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);

        Intent intent = new Intent(activity, NativeNotificationManager.class);
        // Same target class, request code and flags as in SetNotification, so this PendingIntent
        // matches the scheduled one and cancels it; a notification already shown stays.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, 0);
        am.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context,
                          Intent intent)
    {

        Resources res = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences localpush = context.getSharedPreferences("LOCAL_PUSH", Context.MODE_PRIVATE);
        String ticker = localpush.getString(TICKER, "");
        String title = localpush.getString(TITLE, "");
        String message = localpush.getString(MESSAGE, "");
        // Defaults apply when nothing was stored: id 0, empty strings and every effect off.
        int id = localpush.getInt(ID, 0);
        int color = localpush.getInt(COLOR, 0);

        boolean sound = localpush.getBoolean(SOUND, false);
        boolean vibrate = localpush.getBoolean(VIBRATE, false);
        boolean light = localpush.getBoolean(LIGHT, false);

        String licon = localpush.getString(L_ICON, "");
        String sicon = localpush.getString(S_ICON, "");

        String packageName = context.getPackageName();


        // Tapping the notification opens the app's launch activity.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // updating its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Accent color is set only on Lollipop and later.
            builder.setColor(color);
        }

        if (ticker != null && (ticker.length() > 0))
        {
            builder.setTicker(ticker);
        }

        // Icons are looked up by drawable resource name in this package. An empty name skips the
        // large icon; the small icon, which a notification needs, falls back to the app's icon.
        int iconno = 0;
        if (sicon != null && (sicon.length() > 0)) {
            iconno = res.getIdentifier(sicon, "drawable", context.getPackageName());
        }
        builder.setSmallIcon(iconno != 0 ? iconno : context.getApplicationInfo().icon);
        if (licon != null && (licon.length() > 0)) {
            int seticon = res.getIdentifier(licon, "drawable", context.getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(res, seticon);
            builder.setLargeIcon(bm);
        }
        if (sound)
        {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
        }
        if (vibrate)
        {
            // The pattern waits 1000 ms, then vibrates for 1000 ms.
            long[] vib = {1000,1000};
            builder.setVibrate( vib );
        }

        if (light)
        {
            // The LED blinks green, on for 3000 ms and off for 3000 ms.
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        Notification notification = builder.build();

        // A later notification with the same id replaces this one.
        nm.notify(id, notification);
    }
}
