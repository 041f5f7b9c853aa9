/*
 * The tests then start from the same state: the gate finds the permission held and starts Unity's
 * activity right away. Robolectric does not run started activities, so the code builds the next
 * one from the gate's queued intent. Building that activity runs the stub's onCreate, which sets
 * UnityPlayer.currentActivity.
 */
package com.galnetra.flowerdrops;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.jp.telvirex.permissionhandler.PermissionHandlerActivity;

/**
 * Starts the app as Android does, with the storage permission held: the launcher gate, then the
 * Unity activity that it opens.
 */
public class UnityLaunch {

    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before the gate is built makes it skip every explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Uses the manifest's launcher intent, so the gate starts the way the system would start
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity gate = Robolectric.buildActivity(PermissionHandlerActivity.class, launch).setup().get();
        Intent unity = shadowOf(gate).getNextStartedActivity();
        // setup() runs onCreate, where the stub assigns UnityPlayer.currentActivity.
        return Robolectric.buildActivity(UnityPlayerActivity.class, unity).setup().get();
    }
}
