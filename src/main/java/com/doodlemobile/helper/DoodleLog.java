/*
 * Writes a message to logcat at the given priority through Log.println.
 */
package com.doodlemobile.helper;

import android.util.Log;

public class DoodleLog {
    public static int logLevel = Log.DEBUG;

    public static void log(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }
}
