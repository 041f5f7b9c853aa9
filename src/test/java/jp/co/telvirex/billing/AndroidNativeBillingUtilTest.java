/*
 * Tests the billing plugin as Unity calls it, reading its replies from the log lines that the
 * UnityPlayer stub writes under the tag "Unity". The helper state lives in statics: the plugin's
 * iabHelper, and the stub store's storePays and owned map. Each test resets them before launching,
 * so purchases do not leak between tests. The purchase helper walks the full path: the plugin
 * starts AndroidNativeBilling, that screen opens the store for a result, and the store's answer is
 * fed back to the screen.
 */
package jp.co.telvirex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnetra.flowerdrops.UnityLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import jp.android.trivialdrive.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeBillingUtilTest {

    /**
     * The JSON the plugin returns for an inventory with no purchases.
     */
    private static final String NOTHING_OWNED = "{\"inventory\":{\"mPurchaseMap\":{}}}";

    private Activity unity;
    private final AndroidNativeBillingUtil billing = new AndroidNativeBillingUtil();

    @Before
    public void startUnity() {
        // Resets the static state, so each test starts with no helper, a store that takes no
        // payment, and nothing owned.
        AndroidNativeBillingUtil.iabHelper = null;
        IabHelper.storePays = false;
        IabHelper.owned.clear();
        unity = UnityLaunch.start();
        billing.passUnityActivity(unity);
    }

    /** The last message that reached Unity's method through UnityPlayer.UnitySendMessage. */
    private String sentToUnity(String method) {
        // Robolectric keeps every log line; the UnityPlayer stub writes each UnitySendMessage
        // under the tag "Unity".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // "Billing" must match the game object name passed to init.
        String prefix = "UnitySendMessage(Billing, " + method + ", ";
        // Scans from the newest line back, so repeated calls yield the latest reply; for example,
        // "UnitySendMessage(Billing, onInitResult, {x})" gives "{x}" once the prefix and the
        // closing bracket are dropped.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return logs.get(i).msg.substring(prefix.length(), logs.get(i).msg.length() - 1);
            }
        }
        // No matching line yields null, and any assertEquals against a string then fails.
        return null;
    }

    /** Buys serviceId as Unity does; the store's screen answers resultCode, and the purchase screen closes. */
    private void purchase(String serviceId, int resultCode) {
        // "chara-7" is the developer payload, and it comes back later as mDeveloperPayload in the
        // purchase.
        billing.itemPurchase(serviceId, "chara-7");
        Intent opened = shadowOf(unity).getNextStartedActivity();
        assertEquals(AndroidNativeBilling.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AndroidNativeBilling.class, opened).setup().get();
        Intent store = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(serviceId, store.getStringExtra("sku"));
        // Delivers the store's result to the purchase screen's onActivityResult, and the screen is
        // then expected to finish.
        shadowOf(screen).receiveResult(store, resultCode, new Intent());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void initThenItemInformation() {
        // Before init, the plugin answers with an empty string rather than an inventory.
        assertEquals("", billing.getItemInformation("[\"sku_a\",\"sku_b\"]"));

        billing.setDebug(true);
        billing.init("public-key", "Billing");
        // The IabHelper stub's startSetup always reports response 0 and "Setup successful."
        assertEquals("{\"result\":{\"mResponse\":0,\"mMessage\":\"Setup successful.\"}}", sentToUnity("onInitResult"));

        assertEquals(NOTHING_OWNED, billing.getItemInformation("[\"sku_a\",\"sku_b\"]"));
        billing.getItemInformationAsync("[\"sku_a\",\"sku_b\"]");
        assertEquals("{\"result\":{\"mResponse\":0,\"mMessage\":\"Inventory refresh successful.\"},\"inventory\":{\"mPurchaseMap\":{}}}",
                sentToUnity("onGetItemInformationAsyncResult"));
    }

    @Test
    public void cancelledOrUnpaidPurchaseFails() {
        billing.init("public-key", "Billing");

        purchase("sku_a", Activity.RESULT_CANCELED);
        assertEquals("{\"result\":{\"mResponse\":-1005,\"mMessage\":\"User canceled.\"}}", sentToUnity("onItemPurchaseResult"));

        // RESULT_OK while storePays is false gives response 6, and nothing is added to the owned
        // purchases.
        purchase("sku_a", Activity.RESULT_OK);
        assertEquals("{\"result\":{\"mResponse\":6,\"mMessage\":\"The store took no payment.\"}}", sentToUnity("onItemPurchaseResult"));
        assertEquals(NOTHING_OWNED, billing.getItemInformation("[\"sku_a\"]"));
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() {
        billing.init("public-key", "Billing");
        // Set after init, so only the purchase below is paid.
        IabHelper.storePays = true;

        purchase("sku_a", Activity.RESULT_OK);
        String bought = sentToUnity("onItemPurchaseResult");
        // The order id is a random UUID in the stub, so the pattern accepts any non-empty value
        // there.
        assertTrue(bought, bought.matches("\\{\"result\":\\{\"mResponse\":0,.*\"purchase\":\\{\"mSku\":\"sku_a\",\"mOrderId\":\".+\",\"mDeveloperPayload\":\"chara-7\"\\}\\}"));
        assertTrue(billing.getItemInformation("[\"sku_a\",\"sku_b\"]").contains("\"sku_a\":{\"mSku\":\"sku_a\""));

        billing.consumeAsync("sku_a");
        assertTrue(sentToUnity("onConsumeAsyncResult").startsWith("{\"result\":{\"mResponse\":0,"));

        // sku_a was already consumed, so the second call's last message is the empty inventory
        // rather than a consume result.
        billing.consumeAsync("sku_a");
        assertEquals(NOTHING_OWNED, sentToUnity("onConsumeAsyncResult"));
    }
}
