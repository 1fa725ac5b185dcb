// Stand-in for the Unity engine's player class: only UnitySendMessage, which writes
// "object.method(message)" to the Android log under tag "Unity" instead of calling into a scene.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
