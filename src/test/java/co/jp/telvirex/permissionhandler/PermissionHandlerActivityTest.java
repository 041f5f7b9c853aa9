/*
 * Drives PermissionHandlerActivity through Robolectric along each branch: permission already held,
 * granted after the first explanation, denied with a rationale, and denied for good. Each test
 * builds a fresh gate, then plays the user's part by clicking the dialog shown under an expected
 * tag, or plays the system's part by calling onRequestPermissionsResult directly. The helpers take
 * the gate's queued state in order: the next started activity, the last permission request and the
 * latest alert dialog. A test therefore has to call them right after the step that produced that
 * state.
 */
package co.jp.telvirex.permissionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerActivityTest {

    /**
     * The only permission the gate asks for, and the one the test grants or denies.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * setup() runs create, start and resume, so the gate has already checked the permission and
     * acted before get() returns.
     */
    private PermissionHandlerActivity launch() {
        return Robolectric.buildActivity(PermissionHandlerActivity.class).setup().get();
    }

    private void assertUnityStarted(PermissionHandlerActivity gate) {
        // Takes the intent off the queue of started activities; if nothing was started it is null,
        // and getComponent then throws and fails the test.
        Intent started = shadowOf(gate).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    /** Clicks the shown dialog's button, which must be the dialog under that tag. */
    private void clickDialog(PermissionHandlerActivity gate, String tag) {
        // DialogFragment.show commits a fragment transaction that runs on the main looper, so the
        // dialog exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.getFragmentManager().findFragmentByTag(tag) != null);
        // Checking that the tagged fragment exists ties the latest alert dialog to the expected
        // explanation step before its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, such as a started activity or a permission request,
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertAskedForStorage(PermissionHandlerActivity gate) {
        // 1001 equals RuntimePermissionUtil.REQUEST_CODE, and the storage permission is expected
        // as the only entry.
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void permissionHeldOpensUnity() {
        // The permission has to be granted before launch(), because the gate checks it during
        // setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertUnityStarted(launch());
    }

    @Test
    public void explanationAsksAndGrantOpensUnity() {
        // Nothing is granted in this test, so launching brings up the first explanation rather
        // than Unity.
        PermissionHandlerActivity gate = launch();
        clickDialog(gate, "Explanation1");
        assertAskedForStorage(gate);

        // Stands in for the system: it hands the gate a grant for the request code the dialog
        // used.
        gate.onRequestPermissionsResult(1001, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertUnityStarted(gate);
    }

    @Test
    public void denialExplainsAgainThenSendsToSettings() {
        PermissionHandlerActivity gate = launch();
        clickDialog(gate, "Explanation1");

        // A rationale of true after a denial means the user refused but may be asked again, which
        // leads to "Explanation2".
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        gate.onRequestPermissionsResult(1001, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        clickDialog(gate, "Explanation2");
        assertAskedForStorage(gate);

        // A rationale of false after a second denial means the system will no longer show the
        // prompt, which leads to "Explanation3" and the settings screen.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        gate.onRequestPermissionsResult(1001, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        clickDialog(gate, "Explanation3");
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.galnetra.flowerdrops"), settings.getData());
        assertTrue(gate.isFinishing());
    }
}
