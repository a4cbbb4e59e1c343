/*
 * Stand-in for Unity's UnityPlayer: the members this plug-in uses. UnitySendMessage writes one log
 * line under tag "Unity", "<gameObject>.<method>: <message>", which is what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
