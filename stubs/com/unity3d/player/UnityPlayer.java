// Stand-in for the Unity engine's UnityPlayer (the game brings the real one): it holds the current
// activity and logs each message that Unity would deliver to a C# script.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
