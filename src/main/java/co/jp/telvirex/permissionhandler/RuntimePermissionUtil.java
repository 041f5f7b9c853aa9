/*
 * Decides whether the app holds given permissions or received them all in a request's grant
 * results, and shows the explanation dialog of PermissionHandlerActivity. showAlertDialog packs
 * the title, message and button text into the fragment's arguments, and AlertDialogFragment reads
 * them back in onCreateDialog. The tag passed to show() is the only input that picks the button's
 * action: "Explanation3" sends the user to system settings and closes the activity, while every
 * other tag asks for WRITE_EXTERNAL_STORAGE again under REQUEST_CODE.
 */
package co.jp.telvirex.permissionhandler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

/**
 * Runtime permission checks and the explanation dialogs of PermissionHandlerActivity.
 */
public class RuntimePermissionUtil {

    /**
     * Passed to requestPermissions so the answer arriving in the activity's
     * onRequestPermissionsResult can be told apart from other requests; the tests expect it to
     * equal 1001.
     */
    static final int REQUEST_CODE = 1001;

    /**
     * Checks against this process's own pid and uid, and stops at the first permission not
     * granted; an empty array never enters the loop and so gives true.
     */
    public static boolean hasSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * As with hasSelfPermissions, one denied entry makes the result false and an empty array gives
     * true.
     */
    public static boolean checkGrantResults(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Android answers false both before the first request and after the user has chosen not to be
     * asked again, so the caller must tell those cases apart itself.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The button acts by tag: "Explanation3" opens this app's page in the system settings, any
     * other asks for the storage permission again.
     */
    public static void showAlertDialog(FragmentManager fragmentManager, String title, String message, String buttonText, String tag) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("buttonText", buttonText);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        // With no back-button or outside-tap dismissal, the button is the only way out of the
        // dialog, so one of the two actions below always follows.
        dialog.setCancelable(false);
        // The tag is the key that onClick later reads through getTag(), so it decides the button's
        // action as well as naming the fragment.
        dialog.show(fragmentManager, tag);
    }

    public static class AlertDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("buttonText"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = getActivity();
                            if ("Explanation3".equals(getTag())) {
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null)));
                                // Closes the calling activity once settings is open, so it does
                                // not wait behind the settings screen.
                                activity.finish();
                            } else {
                                // Activity.requestPermissions delivers the answer to that same
                                // activity's onRequestPermissionsResult, with REQUEST_CODE as its
                                // request code.
                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                            }
                        }
                    })
                    .create();
        }
    }
}
