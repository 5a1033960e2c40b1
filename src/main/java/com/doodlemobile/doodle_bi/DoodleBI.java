/*
 * Keeps one eagerly created instance whose context, Firebase handle and session id are set by
 * start, so no Log method may run before start. Each Log method only builds an event name from its
 * arguments. It then sends one "value" parameter through logFirebase or logAppsFlyer. The nested
 * behaviour classes are plain values that describe which counts should fire; nothing here counts
 * against them.
 */
package com.doodlemobile.doodle_bi;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * The app's BI: starts AdShowRecorder and sends the events that its counters fire to Firebase
 * Analytics and AppsFlyer.
 */
public class DoodleBI {
    private static final DoodleBI instance = new DoodleBI();
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    private String currSessionID;

    public static DoodleBI getInstance() {
        return instance;
    }

    /**
     * Called from the launcher activity's onCreate; each start begins a new session.
     */
    public static void start(Context context, String biUrl, String appVersion) {
        // The application context is kept so the singleton never holds on to the calling activity.
        instance.context = context.getApplicationContext();
        instance.firebaseAnalytics = FirebaseAnalytics.getInstance(instance.context);
        // A new random id on every start; the recorder test compares each record's sessionID with
        // it.
        instance.currSessionID = UUID.randomUUID().toString();
        // The first-open time is loaded before AdShowRecorder starts, so it is already in place
        // for the recorder.
        UserExistenceChecker.getInstance().start(instance.context);
        AdShowRecorder.onCreate(instance.context, AppsFlyerLib.getInstance().getAppsFlyerUID(instance.context), biUrl, appVersion);
    }

    public String getCurrSessionID() {
        return currSessionID;
    }

    public void LogAfAdViewRevenueEvent(float revenue) {
        logAppsFlyer("af_ad_view", revenue);
    }

    public void LogAf7DaysAd(int count) {
        // The count appears in both the name and the value: count 3 sends af_7days_ad_3 with value
        // 3.
        logAppsFlyer("af_7days_ad_" + count, count);
    }

    public void LogAdditionalAfAd(int count, int adType, int hourInterval) {
        // For example, adType 0, count 2 and hourInterval 1001 give af_ad0_2_in_1001h with value
        // 2.
        logAppsFlyer("af_ad" + adType + "_" + count + "_in_" + hourInterval + "h", count);
    }

    public void _LogAdditionalAfAd2(int count, int adType, int hourInterval) {
        // The same numbers give af_ad0_reach_2_in_1001h; the recorder test sees both names for
        // every threshold reached.
        logAppsFlyer("af_ad" + adType + "_reach_" + count + "_in_" + hourInterval + "h", count);
    }

    public void _LogAdditionalCustomEvent(int count, String prefix, int hourInterval) {
        // For example, prefix level, count 2 and interval 1005 give level_2_in_1005h.
        logAppsFlyer(prefix + "_" + count + "_in_" + hourInterval + "h", count);
    }

    public void LogTaichiTroasFirebaseAdRevenueEvent(float revenue) {
        logFirebase("Total_Ads_Revenue_001", revenue);
    }

    public void LogTaichiTroasFirebaseAdRevenueEvent2(float revenue, float threshold) {
        // The float goes through Float.toString, so 0.05f names Total_Ads_Revenue_0.05 and 0.1f
        // names Total_Ads_Revenue_0.1.
        logFirebase("Total_Ads_Revenue_" + threshold, revenue);
    }

    public void _LogLtv(int cents, int day) {
        // Cents name the step and dollars are the value: cents 40 on day 7 give ltv_7d_40 with
        // value 0.4.
        logFirebase("ltv_" + day + "d_" + cents, cents / 100f);
    }

    public void LogAroFirebaseAdRevenueEvent(float revenue) {
        logFirebase("ad_revenue_aro", revenue);
    }

    public void LogFbvoAppsflyerAdRevenueEvent(float revenue) {
        logAppsFlyer("fbvo_ad_revenue", revenue);
    }

    private void logFirebase(String name, float value) {
        Bundle params = new Bundle();
        params.putFloat("value", value);
        firebaseAnalytics.logEvent(name, params);
    }

    private void logAppsFlyer(String name, Object value) {
        // The value keeps its boxed type, so an int count shows as {value=2} and a float revenue
        // as {value=0.0625}.
        AppsFlyerLib.getInstance().logEvent(context, name, Collections.singletonMap("value", value));
    }

    /**
     * Fires an event each time the count of one ad type (0 interstitial, 1 video) within
     * hourInterval hours of the first open reaches a value of threshold.
     */
    public static class AdEventLoggingBehavior {
        public final int adType;
        public final int hourInterval;
        public final int[] threshold;

        public AdEventLoggingBehavior(int adType, int hourInterval, int[] threshold) {
            this.adType = adType;
            this.hourInterval = hourInterval;
            // The array is kept as given; its entries are the counts at which an event fires.
            this.threshold = threshold;
        }

        /** Keys the stored count of this behaviour. */
        @Override
        public String toString() {
            // Every field is in the key, so changing the type, the interval or any threshold
            // starts a fresh count.
            return "AdEventLoggingBehavior{adType=" + adType + ", hourInterval=" + hourInterval
                    + ", threshold=" + Arrays.toString(threshold) + "}";
        }
    }

    /**
     * Counts the game's custom events of one prefix, as type 3.
     */
    public static class CustomEventLoggingBehavior extends AdEventLoggingBehavior {
        public final String prefix;

        public CustomEventLoggingBehavior(String prefix, int hourInterval, int[] threshold) {
            // The recorder test shows that a plain type 3 behaviour never fires on custom events;
            // only this class, matched by prefix, does.
            super(3, hourInterval, threshold);
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            // The prefix is part of the key, so two prefixes with equal interval and thresholds
            // keep separate counts.
            return "CustomEventLoggingBehavior{prefix=" + prefix + ", " + super.toString() + "}";
        }
    }
}
