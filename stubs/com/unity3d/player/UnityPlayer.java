// Stand-in for the Unity engine's player view: the game itself is not here. UnitySendMessage,
// by which the app talks to the game, only logs what it is sent, under the tag UnityPlayer.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Real Unity calls the named object's method in the game; here nothing receives the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
