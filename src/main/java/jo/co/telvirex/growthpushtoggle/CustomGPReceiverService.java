/*
 * Receives GCM messages and logs the sender and payload. The message is forwarded to GrowthPush's
 * receive handler only when the push setting that GrowthPushToggle stores in shared preferences is
 * true.
 */
package jo.co.telvirex.growthpushtoggle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.growthpush.GrowthPush;

public class CustomGPReceiverService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        GrowthPush.getInstance().getLogger().info(String.format("### CustomGPReceiverService->onMessageReceived from: [ %s ]", from));

        if(data!=null) { GrowthPush.getInstance().getLogger().info(String.format("### CustomGPReceiverService->onMessageReceived data: [ %s ]", data.toString())); }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(GrowthPushToggle.PREF_NAME , MODE_PRIVATE);
        // The default of true means messages are handled until setEnable(false) has been called.
        boolean state = prefs.getBoolean(GrowthPushToggle.PUSH_SETTING, true);

        GrowthPush.getInstance().getLogger().info(String.format("### CustomGPReceiverService->onMessageReceived pushSetting: [ %s ]", state));

        if(state) {
            Intent intent = new Intent();
            // The bundle's entries are placed into a fresh intent as extras, which is the form the
            // GrowthPush receive handler takes.
            intent.putExtras(data);

            // 通知受信時の処理を実行する
            GrowthPush.getInstance().getReceiveHandler().onReceive(getApplicationContext(), intent);
        }


    }
}
