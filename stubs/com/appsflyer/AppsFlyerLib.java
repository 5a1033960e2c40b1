// Stand-in for the AppsFlyer attribution SDK, which no registry here serves: it keeps a random
// id for this install and only logs each event that it is given, under the tag AppsFlyerLib.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /**
     * The real SDK sends the event to AppsFlyer's servers; here nothing leaves the device.
     */
    public void logEvent(Context context, String name, Map<String, Object> values) {
        Log.i("AppsFlyerLib", name + " " + values);
    }
}
