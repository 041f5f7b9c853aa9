/*
 * Bridges a Unity game to an in-app billing helper: Unity calls these instance methods, and
 * results go back as JSON strings through UnitySendMessage to the game object named in init.
 * passUnityActivity must run before init, which builds the single static IabHelper from the stored
 * Activity and starts its setup. The query and consume methods need that helper, while
 * itemPurchase needs only the activity. getItemInformation returns its JSON directly; init,
 * getItemInformationAsync and consumeAsync report under fixed Unity method names. The static
 * resultJson is shared by all calls and reset to empty at the start of each, so an early exit
 * sends or returns an empty string.
 */
package jp.co.telvirex.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.android.trivialdrive.util.IabException;
import jp.android.trivialdrive.util.IabHelper;
import jp.android.trivialdrive.util.IabResult;
import jp.android.trivialdrive.util.Inventory;
import jp.android.trivialdrive.util.Purchase;

public class AndroidNativeBillingUtil
{
    public static final String TAG = "AndroidNativeBilling";

    /**
     * Set by init and read by call as the Unity receiver, so results only reach the game after
     * init has run.
     */
    private static String GAME_OBJECT;
    private static final String INIT_UNITY_METHOD = "onInitResult";
    private static final String GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD = "onGetItemInformationAsyncResult";
    private static final String CONSUME_ASYNC_UNITY_METHOD = "onConsumeAsyncResult";

    public static final String SERVICEID = "serviceId";
    public static final String UNIQUECHARA = "uniqueChara";

    /**
     * Static and shared by every instance; init hands it to the helper, and itemPurchase and the
     * async methods start activities on it or post work to it.
     */
    public static Activity currentActivity = null;
    /**
     * Created once by init and reused afterwards; the null checks in each method and callback
     * treat null as not set up.
     */
    public static IabHelper iabHelper = null;
    public static boolean mIsDebug = false;
    /**
     * Filled by getInventory for consumeAsync; it belongs to the instance, unlike the static
     * helper.
     */
    private Inventory mInventory;

    /**
     * Each method and callback overwrites this shared string before sending it, so it only ever
     * holds the latest result.
     */
    private static String resultJson = "";

    public void setDebug(boolean IsDebug){
        mIsDebug = IsDebug;
    }

    public void passUnityActivity(Activity activity){
        Log.i(TAG,"passUnityActivity");
        currentActivity = activity;
        Log.i(TAG,"passUnityActivity actvity: " + currentActivity.getLocalClassName());
    }

    public void init(String key, String gameObject)
    {
        resultJson = "";
        GAME_OBJECT = gameObject;

        // A second init does not repeat setup: it stores the new game object and reports an empty
        // string at once, whatever the earlier setup's outcome.
        if(iabHelper != null){
            Log.i(TAG,"IabHelper is existed");
            AndroidNativeBillingUtil.call(INIT_UNITY_METHOD,resultJson);
        }else{
        //iabHelperの生成
        iabHelper = new IabHelper(currentActivity, key);
        // The debug flag is read only here, so setDebug must come before the first init to affect
        // this helper's logging.
        iabHelper.enableDebugLogging(mIsDebug);
        //課金サービスとの接続開始
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // セットアップ完了時に呼び出される。接続した結果を取得できる。
            public void onIabSetupFinished(IabResult result) {
                // The JSON holds only the result key, e.g. {"result":{...}}; every branch below
                // sends this same string and differs only in what it logs.
                resultJson = JsonSerialize(result,null,null);
                // IabHelperインスタンスがすでにdisposeされている場合
                if (iabHelper == null) {
                    Log.i(TAG, "IabHelper is null");
                    call(INIT_UNITY_METHOD, resultJson);
                } else {
                    // 接続に失敗した場合の処理
                    if (!result.isSuccess()) {
                        Log.i(TAG, "Setup failure");
                        call(INIT_UNITY_METHOD, resultJson);
                    } else {
                        // 接続に成功した場合の処理
                        Log.i(TAG, "Setup success");
                        call(INIT_UNITY_METHOD, resultJson);
                    }
                }
                }
        });
    }
    }


    //購入済のアイテム取得（新規アイテム含む）
    public String getItemInformation(String StrItemList){
        resultJson = "";

        // StrItemList must be a JSON array of product ID strings such as ["sku_a","sku_b"]; it is
        // parsed before the null check.
        final ArrayList<String> myItemList = JsonDeserialize(StrItemList);
        if(iabHelper == null){
            Log.i(TAG,"IabHelper is null");
            return resultJson;
        }
        try{
            // Runs on the calling thread and returns the inventory directly, unlike
            // getItemInformationAsync.
            final Inventory inventory = iabHelper.queryInventory(true, myItemList);
            // Only the inventory key is written, as no IabResult exists on this path; the loop
            // below only logs the order IDs of owned products.
            resultJson = JsonSerialize(null,inventory,null);
            for (int i = 0; myItemList.size() > i; i++) {
                final Purchase mPurchase = inventory.getPurchase(myItemList.get(i));
                if (mPurchase != null) {
                    Log.i(TAG, mPurchase.getOrderId() + ":Products Purchased");
                }
            }
            Log.i(TAG,"Purchased items confirmation success");

        } catch (IabException e) {
            // 取得に失敗した場合の処理
            Log.e(TAG,"Purchased items confirmation failure");
        } catch (NullPointerException e) {
            Log.e(TAG,"error occurred in IabHelper");
        }
        // If the query threw, resultJson is still the empty string set at entry.
        return resultJson;
    }

    //アイテム購入用画面起動
    public void itemPurchase(String serviceId,String uniqueChara){
        // Both strings are stored as extras under SERVICEID and UNIQUECHARA for the started
        // AndroidNativeBilling activity to read; nothing is reported to Unity from here.
        Intent billingIntent = new Intent(currentActivity, AndroidNativeBilling.class);
        billingIntent.putExtra(SERVICEID,serviceId);
        billingIntent.putExtra(UNIQUECHARA,uniqueChara);
        currentActivity.startActivity(billingIntent);
    }
    //購入済のアイテム取得（非同期）（新規アイテム含む）
    public void getItemInformationAsync(String StrItemList)
    {
        resultJson = "";

        final ArrayList<String> myItemList = JsonDeserialize(StrItemList);
        if (iabHelper == null) {
            Log.i(TAG, "IabHelper is null");
            AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
        }else {
            final IabHelper.QueryInventoryFinishedListener mGetInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // Both result and inventory keys are written, and all branches below send
                        // this same JSON.
                        resultJson = JsonSerialize(result,inventory,null);
                        // IabHelperインスタンスがすでにdisposeされている場合
                        if (iabHelper == null) {
                            Log.i(TAG, "IabHelper is null");
                            AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                        } else {
                            if (result.isFailure()) {
                                // 取得に失敗した場合の処理
                                Log.i(TAG, "Purchased items of acquisition failure");
                                AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                            } else {
                                // 取得に成功した場合の処理
                                Log.i(TAG, "success of queryInventory");
                                AndroidNativeBillingUtil.call(GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD, resultJson);
                            }
                        }
                    }
            };
            // The query is posted to the UI thread. The listener above later reports to Unity
            // under GET_ITEM_INFORMATION_ASYNC_UNITY_METHOD.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iabHelper.queryInventoryAsync(true, myItemList, mGetInventoryListener);

                }
            });
    }
    }
    public void consumeAsync(String mProductID)
    {
        resultJson = "";
        // The single product ID becomes a one-element list so the inventory query covers just that
        // product.
        final List<String> additionalSkuList = Collections.singletonList(mProductID);
        if (iabHelper == null) {
            Log.i(TAG, "IabHelper is null");
            AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
        }
    //購入済みアイテムの照会
        else if (!getInventory(additionalSkuList)) {
            // getInventory returned false because the query threw IabException, so Unity gets the
            // empty resultJson.
            Log.i(TAG,"Not Inventory");
            AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
        }else{
            // mInventory was just filled by getInventory above; a null purchase means the product
            // is not currently owned.
            final Purchase purchase = mInventory.getPurchase(mProductID);
            //未使用のアイテムがない場合
            if (purchase == null) {
                // purchase is null here, so the JSON carries only the inventory key.
                resultJson = JsonSerialize(null,mInventory,purchase);
                Log.i(TAG,"item is already in use");
                AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
            }else {
                final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
                        new IabHelper.OnConsumeFinishedListener() {
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // The result and the consumed purchase are sent; the inventory key
                                // is left out.
                                resultJson = JsonSerialize(result,null,purchase);

                                // consume完了時に呼び出される
                                // IabHelperインスタンスがすでにdisposeされている場合
                                if (iabHelper == null) {
                                    Log.i(TAG, "IabHelper is null");
                                    AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                                } else {
                                    if (result.isFailure()) {
                                        //アイテムの消費に失敗した場合
                                        Log.i(TAG, "consume failure");
                                        AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                                    } else {
                                        //アイテムの消費に成功した場合
                                        Log.i(TAG, "consume success");
                                        AndroidNativeBillingUtil.call(CONSUME_ASYNC_UNITY_METHOD, resultJson);
                                    }
                                }
                            }
                        };
                // Posted to the UI thread like the async inventory query; the listener above
                // reports under CONSUME_ASYNC_UNITY_METHOD.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iabHelper.consumeAsync(purchase, mConsumeFinishedListener);

                    }
                });
            }
        }
            }

    /**
     * Returns false only when queryInventory throws IabException, and then mInventory keeps its
     * earlier value; on success the new inventory replaces it.
     */
    private Boolean getInventory(List<String> additionalSkuList){
        Boolean isSuccess = true;
        try {
            mInventory = iabHelper.queryInventory(true, additionalSkuList);

        } catch (IabException e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    @JavascriptInterface
    public static void call(String method, String message)
    {
        // Static so the helper callbacks can report without an instance; method names the Unity
        // handler on the object held in GAME_OBJECT.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    /**
     * Builds one JSON object by hand from the non-null arguments, each serialized by Gson, in the
     * fixed order result, inventory, purchase; the first key present opens the brace and later
     * ones add a leading comma. For example, a result and a purchase with no inventory give
     * {"result":{...},"purchase":{...}}.
     */
    public static String JsonSerialize(IabResult myResult,Inventory myInventory,Purchase myPurchase) {
        StringBuilder joinJson = new StringBuilder();
        Gson gson = new Gson();

        if(myResult != null){
            joinJson.append("{\"result\":");
            joinJson.append(gson.toJson(myResult));
        }

        if(myInventory != null){
            if(joinJson.length() != 0) {
                joinJson.append(",\"inventory\":");
            }else{
                joinJson.append("{\"inventory\":");
            }
            joinJson.append(gson.toJson(myInventory));
        }

        if(myPurchase != null){
            if(joinJson.length() != 0) {
                joinJson.append(",\"purchase\":");
            }else{
                joinJson.append("{\"purchase\":");
            }
            joinJson.append(gson.toJson(myPurchase));
        }
        joinJson.append("}");


        return joinJson.toString();
    }

    /**
     * Parses a JSON array of strings through a Gson TypeToken, e.g. ["a","b"] becomes a
     * two-element list.
     */
    private ArrayList JsonDeserialize(String json){
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {}.getType();
        return gson.fromJson(json, listType);
    }
}
