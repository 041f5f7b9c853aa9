/*
 * Writes each UnitySendMessage to the log under tag "Unity" instead of delivering it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (Unity is not available here): holds the activity the
 * game runs in, and writes what the plugins send to the C# side to Android's log, since no C# side
 * is here to receive it.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
