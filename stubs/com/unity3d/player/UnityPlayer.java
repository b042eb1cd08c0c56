/*
 * Stand-in for the Unity engine's UnityPlayer, which hosts this library in a game and is not
 * rebuilt here. It only logs what Unity would receive, so a run prints it and a test reads it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity would call methodName on the scene's gameObject; this only writes
        // "gameObject.methodName(message)" to the log under TAG, which tests read through
        // ShadowLog.
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
