/*
 * Gates the start of the Unity player activity on the external storage write permission. On
 * creation it either launches UnityPlayerActivity at once and finishes, or shows an explanatory
 * dialog through RuntimePermissionUtil. onRequestPermissionsResult handles the answer for
 * RuntimePermissionUtil.REQUEST_CODE: a grant launches Unity, while a denial shows one of two
 * dialogs depending on whether a rationale should be shown. The window is fully dimmed behind a
 * transparent background, so only the dialogs appear, over black.
 */
package co.jp.telvirex.permissionhandler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class PermissionHandlerActivity extends Activity {

    private static final String TAG = "PermissionHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"### PermissionHandlerActivity onCreate");

        Window window = getWindow();
        // A dim amount of 1.0 with FLAG_DIM_BEHIND blacks out whatever lies behind this window,
        // and the transparent background keeps the activity itself from drawing anything.
        window.setDimAmount(1.0f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //権限をチェックする
        final String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };


        // The array holds a single permission, so this check decides between launching Unity
        // straight away and showing the first explanation dialog.
        if (RuntimePermissionUtil.hasSelfPermissions(this,PERMISSIONS)) {
            Log.i(TAG,"### PermissionHandlerActivity onCreate start unity activity.");
            //権限がすでにある場合
            startUnityActivity();

        }else{
            // The dialog is shown through the fragment manager under the tag Explanation1, which
            // tells it apart from the two denial dialogs below.
            Log.i(TAG,"### PermissionHandlerActivity onCreate request permissions.");
            //権限がない場合
            RuntimePermissionUtil.showAlertDialog(
                    getFragmentManager(),
                    "ストレージ権限の使用確認",
                    "このゲームは追加ダウンロードファイルの使用のためストレージにアクセスします",
                    "確認","Explanation1");

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes, and an empty grantResults array (an interrupted
        // request), are ignored, and this activity stays open.
        if (requestCode == RuntimePermissionUtil.REQUEST_CODE && grantResults.length > 0) {

            boolean permissionGranted = RuntimePermissionUtil.checkGrantResults(grantResults);


            if (!permissionGranted) {

                // A true answer means the user has not chosen "don't ask again", so the
                // Explanation2 dialog only reports the denial. Otherwise the Explanation3 dialog
                // sends the user to the app info screen, with its button labelled for that.
                if(RuntimePermissionUtil.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Log.i(TAG,"### PermissionHandlerActivity EXPLANATION_2.");

                    //次は許可しない以外が選択された場合
                    RuntimePermissionUtil.showAlertDialog(
                            getFragmentManager(),
                            "権限を取得することができませんでした",
                            "ストレージの権限がないため、このアプリを遊ぶことができません",
                            "確認","Explanation2");
                }else{
                    Log.i(TAG,"### PermissionHandlerActivity EXPLANATION_3.");


                    //次は許可しない
                    RuntimePermissionUtil.showAlertDialog(
                            getFragmentManager(),
                            "権限を取得することができませんでした",
                            "ストレージの権限がないため、このアプリを遊ぶことができません\n\n「今後は許可しない」が選択されました。アプリ情報＞許可から設定して下さい",
                            "アプリ情報","Explanation3");
                }

            } else {

                //権限が許可されたのでスタート
                startUnityActivity();
            }
        }
    }

    /**
     * 関連づけられたUnityのActivityを起動しPermissionHandlerActivityを終了する
     */
    private void startUnityActivity() {
        Log.i(TAG,"### PermissionHandlerActivity startUnityActivity.");

        // unity activity 起動
        Intent intent = new Intent(this,UnityPlayerActivity.class);
        // The Unity activity is started before finish() so the task never runs out of activities.
        startActivity(intent);

        // Finishing removes this blank gate from the back stack, so leaving Unity does not come
        // back to it.
        finish();
    }

}
