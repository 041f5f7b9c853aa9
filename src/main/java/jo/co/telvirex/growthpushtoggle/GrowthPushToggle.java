/*
 * Stores the user's push on/off choice in the private MY_PREF preferences under PUSH_SETTING,
 * where CustomGPReceiverService reads it on each incoming message.
 */
package jo.co.telvirex.growthpushtoggle;

import android.app.Activity;
import android.content.SharedPreferences;

import com.growthpush.GrowthPush;

public class GrowthPushToggle {

    public static final String PREF_NAME = "MY_PREF";
    public static final String PUSH_SETTING = "PUSH_SETTING";

    public void setEnable(Activity activity, boolean enable) {
        GrowthPush.getInstance().getLogger().info(String.format("### GrowthPushToggle->setEnable: [ %s ]", enable));
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME , Activity.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the new value is visible to later reads
        // straight away.
        prefs.edit().putBoolean(PUSH_SETTING, enable).apply();
    }
}
