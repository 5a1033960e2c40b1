/*
 * Drives the one AdShowRecorder through its public calls and checks two outputs. The first is the
 * JSON bodies that reach MockWebServer, parsed with Gson; the second is the analytics events that
 * appear in the Robolectric log. The dispatcher picks each response from the newest record's ad
 * unit, so a test chooses success, a 500 or a dropped connection just by naming its unit. sent and
 * events read those outputs in order, and the After step drains the post queue before the server
 * stops.
 */
package com.doodlemobile.doodle_bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talberix.yahtzee.BuildConfig;
import com.talberix.yahtzee.MainActivity;
import com.talberix.yahtzee.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import ads.AdNetwork;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * AdShowRecorder as MainActivity starts it, with MockWebServer as the BI server of the bi_url
 * setting. The recorder is one for the whole run, so each test reads only what it caused.
 */
@RunWith(RobolectricTestRunner.class)
public class AdShowRecorderTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer biServer = new MockWebServer();
    private AdShowRecorder recorder;

    @Before
    public void start() throws Exception {
        // A record whose ad unit starts with "fail" is answered 500, with "drop" the connection drops.
        biServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the newest record decides the response, so a body that resends failed
                // records still succeeds when its new record is an ordinary one.
                String unit = newest(JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject()).get("adUnitId").getAsString();
                return unit.startsWith("fail") ? new MockResponse().setResponseCode(500)
                        : unit.startsWith("drop") ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse();
            }
        });
        biServer.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(context.getString(R.string.bi_url)).port());
        // Runs DoodleBI.start through onCreate, as the app does, before the recorder is fetched.
        Robolectric.buildActivity(MainActivity.class).setup();
        recorder = AdShowRecorder.getInstance();
        // Events logged during setup are cleared, so events() sees only the test's own.
        ShadowLog.reset();
    }

    /** Waits for what this test queued, so that no record of it reaches the next test. */
    @After
    public void stop() throws Exception {
        // An in-app purchase record has an empty ad unit; waiting for it drains every post queued
        // before it.
        recorder.recordInAppPurchase(0, 0, "", "");
        sent("");
        biServer.shutdown();
    }

    private static JsonObject newest(JsonObject request) {
        JsonArray records = request.getAsJsonArray("records");
        // The record just added is last; any records before it are resends.
        return records.get(records.size() - 1).getAsJsonObject();
    }

    /** The POST whose newest record has this ad unit; all queued before it have run by then. The
     * dispatcher may read a body at the same time, so each reads a copy. */
    private JsonObject sent(String adUnitId) throws Exception {
        while (true) {
            // takeRequest waits up to ten seconds; requests whose newest record has another unit
            // are read and passed over.
            JsonObject request = JsonParser.parseString(biServer.takeRequest(10, TimeUnit.SECONDS).getBody().clone().readUtf8()).getAsJsonObject();
            if (newest(request).get("adUnitId").getAsString().equals(adUnitId)) {
                return request;
            }
        }
    }

    /** What the stand-ins of Firebase Analytics and AppsFlyer were sent since the last call. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Firebase lines read "name Bundle[{value=x}]", AppsFlyer lines "name {value=x}".
        ShadowLog.getLogs().stream().filter(l -> l.tag.equals("FirebaseAnalytics") || l.tag.equals("AppsFlyerLib"))
                .forEach(l -> events.add(l.msg));
        // Clearing makes each call return only what came after the previous call.
        ShadowLog.reset();
        return events;
    }

    private void show(float ecpm) {
        // true makes this a video show, as the behaviour test shows; its callers care only about
        // the revenue.
        recorder.recordShow(true, 0, AdNetwork.Admob, ecpm, "counter", "", false, "", "");
    }

    @Test
    public void startCreatesTheRecorderThatPostsToTheBiUrl() throws Exception {
        recorder.onInterstitialAdEcpm(AdNetwork.Admob, 0.001f, "start", "req", "e1", "");
        JsonObject request = sent("start");

        // appID is the package name, and afID the AppsFlyer id that DoodleBI.start passes in.
        assertEquals("com.talberix.yahtzee", request.get("appID").getAsString());
        assertFalse(request.get("afID").getAsString().isEmpty());
        // In this setup the request carries no userID key at all.
        assertNull(request.get("userID"));
        assertEquals(BuildConfig.VERSION_NAME, newest(request).get("appVersion").getAsString());
        assertEquals(DoodleBI.getInstance().getCurrSessionID(), newest(request).get("sessionID").getAsString());
    }

    @Test
    public void adCallbacksPostTheirRecords() throws Exception {
        recorder.onInterstitialAdEcpm(AdNetwork.Admob, 0.001f, "admob", "r1", "e1", "max1");
        recorder.onVideoAdsEcpm(AdNetwork.MAX, 0.002f, "max", "r2", "e2", "max2");
        recorder.onInterstitialAdEcpm(AdNetwork.Facebook, 0.003f, "failskipped", "r3", "e3", "");
        recorder.onFacebookLoggingImpression(AdNetwork.FacebookBidder, 0.004f, "facebook", "r4", "e4", "");

        JsonObject admob = newest(sent("admob"));
        // Keys come out in AdRecordSingle's field order, so the leading ones can be matched as one
        // string. recordType 8 and network 0 are what an Admob interstitial ecpm gives.
        assertTrue(admob.toString(), admob.toString().startsWith("{\"recordType\":8,\"network\":0,\"adType\":0,\"placement\":0,"
                + "\"location\":\"US\",\"ecpm\":0.001,\"adUnitId\":\"admob\",\"requestId\":\"r1\",\"isBidding\":false,"));
        // Admob's maxExtra is not sent, so extra2 stays empty.
        assertEquals("e1|", admob.get("extra1").getAsString() + "|" + admob.get("extra2").getAsString());
        JsonObject max = newest(sent("max"));
        // MAX records network 5 and adType 1 for a video, and it keeps maxExtra in extra2.
        assertEquals("5 1 max2", max.get("network") + " " + max.get("adType") + " " + max.get("extra2").getAsString());
        JsonObject facebook = sent("facebook");
        // A single record means the Facebook interstitial ecpm call posted nothing. Had it posted,
        // its unit failskipped would have failed and been resent here.
        assertEquals(1, facebook.getAsJsonArray("records").size());
        // The bidder impression is recorded as network 2, interstitial, bidding.
        assertEquals("2 0 true", newest(facebook).get("network") + " " + newest(facebook).get("adType") + " " + newest(facebook).get("isBidding"));
    }

    @Test
    public void failedPostsKeepTheNewestFiveUntilA200() throws Exception {
        // clear drains whatever earlier posts left queued. fail1 to fail5 get a 500, drop6 loses
        // its connection, and ok7 and ok8 succeed.
        for (String unit : new String[]{"clear", "fail1", "fail2", "fail3", "fail4", "fail5", "drop6", "ok7", "ok8"}) {
            recorder.onVideoAdsEcpm(AdNetwork.Admob, 0.0001f, unit, "", "", "");
        }
        sent("clear");
        // fail1 is gone, because only the five newest failed records ride along with ok7. fail2
        // had failed in its own post and in those of fail3, fail4, fail5 and drop6, hence attempt
        // 5.
        JsonArray resent = sent("ok7").getAsJsonArray("records");
        List<String> units = new ArrayList<>();
        resent.forEach(r -> units.add(r.getAsJsonObject().get("adUnitId").getAsString() + "@" + r.getAsJsonObject().get("attempt")));
        assertEquals(List.of("fail2@5", "fail3@4", "fail4@3", "fail5@2", "drop6@1", "ok7@0"), units);
        // The 200 for ok7 cleared the kept records, so ok8 goes out alone.
        assertEquals(1, sent("ok8").getAsJsonArray("records").size());
    }

    @Test
    public void uploadSwitchStopsOnlyTheUpload() throws Exception {
        recorder.setShouldUploadBi(false);
        try {
            recorder.onVideoAdsEcpm(AdNetwork.Admob, 0.001f, "failoff", "", "", "");
            // Events still fire while uploading is off.
            assertTrue(events().contains("ad_revenue_aro Bundle[{value=0.001}]"));
        } finally {
            // Restored in finally, since later tests share the recorder.
            recorder.setShouldUploadBi(true);
        }
        recorder.onVideoAdsEcpm(AdNetwork.Admob, 0.001f, "on", "", "", "");
        // Had failoff been posted, it would have got a 500 and been kept for resending, so its
        // absence shows it was neither posted nor queued.
        assertFalse(sent("on").toString().contains("failoff"));
    }

    @Test
    public void revenueCountersFireAtTheirThresholds() {
        show(0.25f);   // empties every counter
        events();
        // Powers of two add exactly in float, so the sums Float.toString prints match the expected
        // strings; 1/256 is 0.00390625.
        float small = 1 / 256f;
        show(small);
        // A single small show reaches no threshold; only the per-show events fire.
        assertEquals(List.of("ad_revenue_aro Bundle[{value=" + small + "}]", "af_ad_view {value=" + small + "}"), events());
        show(small);
        show(small);
        // 3 × 0.00390625 = 0.01171875, which passes 0.01.
        assertTrue(events().contains("Total_Ads_Revenue_001 Bundle[{value=" + 3 * small + "}]"));
        show(0.0625f);
        List<String> events = events();
        // 0.0625 + 0.01171875 = 0.07421875, which passes 0.05. The value includes the three small
        // shows, so this counter was not emptied when the 0.01 one fired.
        assertTrue(events.contains("Total_Ads_Revenue_0.05 Bundle[{value=" + (0.0625f + 3 * small) + "}]"));
        assertFalse(events.toString(), events.toString().contains("Total_Ads_Revenue_0.1 ") || events.toString().contains("fbvo"));
        show(0.125f);
        events = events();
        // 0.1875 + 0.01171875 = 0.19921875, which passes 0.1. The value still includes the 0.0625
        // show, so each threshold keeps its own total.
        assertTrue(events.contains("Total_Ads_Revenue_0.1 Bundle[{value=" + (0.1875f + 3 * small) + "}]"));
        assertFalse(events.toString().contains("fbvo"));
        show(2 * small);
        // The fbvo event needs a total above 0.19921875; it fires at 0.20703125.
        assertTrue(events().contains("fbvo_ad_revenue {value=" + (0.1875f + 5 * small) + "}"));
        show(0);
        // Zero revenue sends only af_ad_view, with no ad_revenue_aro event.
        assertEquals(List.of("af_ad_view {value=0.0}"), events());
    }

    @Test
    public void ltvStepsFireOnceEachWithinSevenDays() {
        // The shared recorder's LTV is read in cents before and after, because earlier tests have
        // already added to it.
        int before = (int) (recorder.getLtv() * 100);
        show(0.25f);
        int after = (int) (recorder.getLtv() * 100);
        List<String> events = events();
        // Every multiple of ten cents crossed, up to 250, fires exactly once; going from 37 to 62
        // fires 40, 50 and 60.
        for (int step = (before / 10 + 1) * 10; step <= Math.min(after, 250); step += 10) {
            String name = "ltv_7d_" + step + " ";
            assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith(name)).count());
        }
        show(0);
        // A zero show crosses no step, so no step fires again.
        assertFalse(events().toString().contains("ltv_7d_"));
    }

    @Test
    public void behavioursCountTheirAdTypeUpToEachThreshold() {
        // Intervals of 1001 to 1005 hours keep these behaviours inside their window from first
        // open and give each one its own count. Type 7, plain type 3 and interval 0 are expected
        // to fire nothing.
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(0, 1001, new int[]{1, 2}));
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(1, 1002, new int[]{2}));
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(7, 1003, new int[]{1}));
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(3, 1004, new int[]{1}));
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(0, 0, new int[]{1}));
        recorder.addAdditionalAdEvent(new DoodleBI.CustomEventLoggingBehavior("level", 1005, new int[]{2}));

        // false is an interstitial (type 0) and true a video (type 1); this first false reaches
        // threshold 1 of the 1001h behaviour.
        recorder.recordShow(false, 0, AdNetwork.Admob, 0, "", "", false, "", "");
        recorder.recordShow(true, 0, AdNetwork.Admob, 0, "", "", false, "", "");
        recorder.recordShow(true, 0, AdNetwork.Admob, 0, "", "", false, "", "");
        // This second interstitial reaches threshold 2 of the 1001h behaviour; the two videos
        // before it fired the 1002h one at 2.
        recorder.recordShow(false, 0, AdNetwork.Admob, 0, "", "", false, "", "");
        recorder.LogAdditionalCustomEvent("level");
        // Another prefix does not add to the level count, so level reaches 2 only at the second
        // level call.
        recorder.LogAdditionalCustomEvent("other");
        recorder.LogAdditionalCustomEvent("level");

        List<String> fired = new ArrayList<>();
        // The pattern keeps only 1000h to 1009h and 0h names, which leaves out other tests'
        // behaviours while still catching any 0h event.
        events().stream().filter(e -> e.matches(".*_in_(100\\d|0)h .*")).forEach(fired::add);
        // Each threshold reached sends both the plain name and the reach name, in the order of the
        // shows.
        assertEquals(List.of("af_ad0_1_in_1001h {value=1}", "af_ad0_reach_1_in_1001h {value=1}",
                "af_ad1_2_in_1002h {value=2}", "af_ad1_reach_2_in_1002h {value=2}",
                "af_ad0_2_in_1001h {value=2}", "af_ad0_reach_2_in_1001h {value=2}",
                "level_2_in_1005h {value=2}"), fired);
    }

    @Test
    public void sevenDayAdCountFiresOnEachThresholdOfTheEnabledType() {
        // With thresholds 1 to 1000, the next show hits one whatever the current seven-day count
        // is. With only the first flag set, videos count and interstitials do not.
        recorder.setAf7DaysAdLoggingBehavior(IntStream.rangeClosed(1, 1000).toArray(), true, false);
        try {
            recorder.recordShow(false, 0, AdNetwork.Admob, 0, "", "", false, "", "");
            assertFalse(events().toString().contains("af_7days_ad_"));
            recorder.recordShow(true, 0, AdNetwork.Admob, 0, "", "", false, "", "");
            String first = events().stream().filter(e -> e.startsWith("af_7days_ad_")).findFirst().get();
            // 12 is the length of af_7days_ad_, so this reads the count out of the event name.
            int count = Integer.parseInt(first.substring(12, first.indexOf(' ')));
            recorder.recordShow(true, 0, AdNetwork.Admob, 0, "", "", false, "", "");
            assertTrue(events().contains("af_7days_ad_" + (count + 1) + " {value=" + (count + 1) + "}"));
        } finally {
            // Null thresholds and both flags false turn this counting off again for later tests.
            recorder.setAf7DaysAdLoggingBehavior(null, false, false);
        }
    }

    @Test
    public void nothingOfTheTimeWindowsFiresAfterThem() {
        // commit writes synchronously, so the new first-open time is already stored when BI
        // restarts below; 8 days is 192 hours.
        context.getSharedPreferences("bi_user", Context.MODE_PRIVATE).edit()
                .putLong("first_open_time", System.currentTimeMillis() - 8 * DAY).commit();
        // Restarting reloads the stored time, because UserExistenceChecker keeps any non-zero
        // value.
        Robolectric.buildActivity(MainActivity.class).setup();
        recorder.setAf7DaysAdLoggingBehavior(IntStream.rangeClosed(1, 1000).toArray(), true, true);
        recorder.addAdditionalAdEvent(new DoodleBI.AdEventLoggingBehavior(1, 190, new int[]{1}));
        recorder.addAdditionalAdEvent(new DoodleBI.CustomEventLoggingBehavior("late", 190, new int[]{1}));
        try {
            show(0.125f);
            recorder.LogAdditionalCustomEvent("late");
            String events = events().toString();
            assertTrue(events, events.contains("ad_revenue_aro"));
            // The 190-hour and seven-day windows both end before 192 hours, so only windowless
            // events such as ad_revenue_aro fire.
            assertFalse(events, events.contains("ltv_") || events.contains("af_7days_ad_") || events.contains("_in_190h"));
        } finally {
            recorder.setAf7DaysAdLoggingBehavior(null, false, false);
        }
    }

    @Test
    public void inAppPurchasePostsARecordAndCountsNothing() throws Exception {
        float ltv = recorder.getLtv();
        recorder.recordInAppPurchase(1.99f, 2, "hints", "GPA.7");
        JsonObject record = newest(sent(""));

        // -1 marks the network and adType of a purchase. The price goes into ecpm, placement comes
        // from the call, and isBidding is true.
        assertEquals("-1 -1 2 1.99 true hints GPA.7", record.get("network") + " " + record.get("adType") + " " + record.get("placement") + " "
                + record.get("ecpm") + " " + record.get("isBidding") + " " + record.get("extra3").getAsString() + " " + record.get("extra4").getAsString());
        // A purchase leaves the LTV unchanged and logs no events.
        assertEquals(ltv, recorder.getLtv(), 0);
        assertTrue(events().isEmpty());
    }

    @Test
    public void settingsGoIntoTheNextRecord() throws Exception {
        // Each setter's value shows up in the next record built.
        recorder.setCurrPlacement(7);
        recorder.setAb1("a");
        recorder.setAb2("b");
        recorder.setAb3("c");
        recorder.setAppVersion("9.9");
        try {
            recorder.onInterstitialAdEcpm(AdNetwork.UnityAds, 0.001f, "settings", "", "", "");
            JsonObject record = newest(sent("settings"));
            assertEquals("7 a b c 9.9", record.get("placement") + " " + record.get("abVersion_1").getAsString() + " "
                    + record.get("abVersion_2").getAsString() + " " + record.get("abVersion_3").getAsString() + " " + record.get("appVersion").getAsString());
        } finally {
            // Placement and app version are put back for later tests that share the recorder.
            recorder.setCurrPlacement(0);
            recorder.setAppVersion(BuildConfig.VERSION_NAME);
        }
    }
}
