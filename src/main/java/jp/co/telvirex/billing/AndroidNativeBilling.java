/*
 * Transparent activity that runs one in-app purchase through the shared IabHelper held in
 * AndroidNativeBillingUtil. It reads the serviceId and uniqueChara extras and launches the
 * purchase flow with request code 10001. Each outcome is reported to the Unity method
 * onItemPurchaseResult with the string in resultJson. onActivityResult passes the store's result
 * to IabHelper.handleActivityResult and then closes the activity. The helper must be set up before
 * this activity starts; if it is null, an empty string is reported and the activity finishes.
 */
package jp.co.telvirex.billing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.android.trivialdrive.util.IabHelper;
import jp.android.trivialdrive.util.IabResult;
import jp.android.trivialdrive.util.Purchase;

public class AndroidNativeBilling extends Activity {

    private static final String ITEM_PURCHASE_UNITY_METHOD = "onItemPurchaseResult";
    /**
     * Static and shared between itemPurchase and its listener. It is reset to an empty string per
     * purchase, so failures before the listener runs report an empty string.
     */
    private static String resultJson;

    /**
     * Log用のタグ
     */
    private static final String TAG = "AndroidNativeBilling";

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"### AndroidNativeBilling onCreate");
        final Window window = getWindow();
        // With a dim amount of 0 and a transparent background, the previous screen stays visible
        // behind the store's purchase UI.
        window.setDimAmount(0.0f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 背景色を透明に
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Intent intent = getIntent();
        final String serviceId = intent.getStringExtra("serviceId");
        // uniqueChara is passed as the last argument of launchPurchaseFlow; serviceId is used as
        // the item id.
        final String uniqueChara = intent.getStringExtra("uniqueChara");

        Log.i(TAG, "### AndroidNativeBilling onCreate serviceId: "+serviceId+", uniqueChara: "+uniqueChara);

        //アイテム課金
        itemPurchase(serviceId,uniqueChara);
    }

    private void itemPurchase(String itemId,String uniqueChara) {

        // アイテム購入
        resultJson = "";
        // The helper is read from the static field each time, so a null value, from setup never
        // having run, ends the flow at once.
        final IabHelper iabHelper = AndroidNativeBillingUtil.iabHelper;
        if (iabHelper == null) {
            Log.i(TAG, "IabHelper is null");
            // アイテム購入失敗をUnity側に通知
            AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
            finish();
            return;
        }

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // The result is serialized before any branching, so every outcome sends Unity the
                // same JSON shape.
                resultJson = AndroidNativeBillingUtil.JsonSerialize(result, null, purchase);
                final IabHelper iabHelper = AndroidNativeBillingUtil.iabHelper;
                int response = result.getResponse();

                // ユーザーキャンセルの場合
                if(IabHelper.IABHELPER_USER_CANCELLED == response) {
                    Log.i(TAG, "Purchase canceled");
                    // アイテム購入失敗をUnity側に通知
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    finish();
                    return;
                }

                // On success the listener does not call finish(); the activity is closed by the
                // finish() at the end of onActivityResult.
                if(result.isFailure()) {
                    Log.e(TAG, "Item purchase failure");
                    Log.e(TAG, result.getMessage());

                    // アイテム購入失敗をUnity側に通知
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                    finish();
                    return;
                } else {
                    // アイテム購入処理成功をUnity側に通知
                    AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
                }
            }
        };

        // This code must match the one handleActivityResult compares against in onActivityResult.
        final int BUY_REQUEST_CODE = 10001;
        try {
            iabHelper.launchPurchaseFlow(this, itemId, BUY_REQUEST_CODE , mPurchaseFinishedListener, uniqueChara);
        } catch(NullPointerException e) {
            Log.e(TAG, "error occurred in IabHelper");
            AndroidNativeBillingUtil.call(ITEM_PURCHASE_UNITY_METHOD, resultJson);
            finish();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"###onActivityResult Start");

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"###onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        // A null Intent is only logged and is still passed to handleActivityResult below.
        if (data == null) {
            Log.i(TAG,"###onActivityResult Intent data = null");
        }

        final IabHelper iabHelper = AndroidNativeBillingUtil.iabHelper;
        if (iabHelper == null) {
            Log.i(TAG,"###onActivityResult iabHelper == null");
            finish();
            return;

        } else {
            // A false return means the helper did not take this result, for example because of
            // another request code; it is only logged.
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i(TAG,"onActivityResult");
            } else {
                Log.i(TAG,"onActivityResult handled by IABUtil.");
            }
        }

        // The activity finishes whether or not the helper handled the result.
        Log.i(TAG,"###onActivityResult End");
        // 取引処理が完了した。このActivity画面を閉じる。
        finish();
    }
}
