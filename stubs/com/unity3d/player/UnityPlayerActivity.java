/*
 * Only sets UnityPlayer.currentActivity in onCreate.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's game activity: makes itself UnityPlayer.currentActivity when created, as
 * Unity's own activity does; it renders nothing.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
