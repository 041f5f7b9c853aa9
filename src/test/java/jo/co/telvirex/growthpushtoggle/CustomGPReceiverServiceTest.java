/*
 * Shows that the GrowthPush toggle decides whether a pushed message becomes a notification. The
 * push helper starts the receiver service the way GCM does, collects the notifications shown, then
 * cancels them all, so each count covers only the latest push.
 */
package jo.co.telvirex.growthpushtoggle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galnetra.flowerdrops.UnityLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomGPReceiverServiceTest {

    /** Starts the service as GCM does with a pushed message; returns the notifications then shown. */
    private List<Notification> push(Activity activity, String message) {
        // The "from" extra and the extras bundle are what the GcmListenerService stub hands to
        // onMessageReceived.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890")
                .putExtra("message", message);
        Robolectric.buildService(CustomGPReceiverService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The list is taken before cancelAll, so it still holds this push's notifications.
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        nm.cancelAll();
        return shown;
    }

    @Test
    public void toggleDecidesWhetherAPushShows() {
        Activity unity = UnityLaunch.start();
        GrowthPushToggle toggle = new GrowthPushToggle();

        // Before setEnable has ever been called, a push is still shown.
        List<Notification> shown = push(unity, "never set");
        assertEquals(1, shown.size());
        assertEquals("never set", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Turning the toggle off suppresses the next push, and turning it back on restores it.
        toggle.setEnable(unity, false);
        assertEquals(0, push(unity, "off").size());

        toggle.setEnable(unity, true);
        assertEquals(1, push(unity, "on").size());
    }
}
