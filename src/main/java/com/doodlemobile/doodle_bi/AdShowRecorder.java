/*
 * Records each ad show and in-app purchase. It posts a JSON batch to a BI endpoint and updates
 * several local revenue and count counters in SharedPreferences that trigger DoodleBI events.
 * onCreate must run first: it builds the single instance and queues a device ID lookup on a
 * single-thread executor. Every upload later runs on that same thread, so records go out one at a
 * time and only after the lookup. Unsent batches are stored and resent with the next record.
 * AdEventListener callbacks funnel into recordShow, using the placement last set by
 * setCurrPlacement.
 */
package com.doodlemobile.doodle_bi;

import util.AppFlags;
import util.LocationUtils;

import ads.AdEventListener;
import ads.AdNetwork;

import com.doodlemobile.helper.DoodleLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.doodlemobile.doodle_bi.ad.AdRecordRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AdShowRecorder implements AdEventListener{
    private static final String TAG = "AdShowRecorder";
    /**
     * Stays null until onCreate runs, so getInstance returns null before then.
     */
    private static AdShowRecorder instance;
    private String appVersion = "";
    private OkHttpClient client;
    private String biUrl;
    /**
     * One worker thread runs the ID lookup and every upload in submission order, so reading,
     * merging and writing the pending record never overlap.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the lookup queued in onCreate and read by recordInner on the same executor
     * thread; it stays null if the advertising ID cannot be fetched.
     */
    public volatile String adsID = null;
    private volatile String androidID = null;
    private String afID = null;
    private String appid = null;
    private String location = null;
    /**
     * Placement attached to every record that comes through the AdEventListener callbacks; it is 0
     * until setCurrPlacement is called.
     */
    private int currPlacement = 0;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Gates only the BI upload; the local counters in recordShow run regardless of it.
     */
    private boolean shouldUploadBi = true;
    private String abVersion1;
    private String abVersion2;
    private String abVersion3;

    /**
     * Read only by LogAf7DaysAd, which does nothing while this is null.
     */
    @Deprecated
    private int[] af7DaysAdThreshold = null;

    @Deprecated
    private boolean af7DaysShouldLogVideo = false;

    @Deprecated
    private boolean af7DaysShouldLogInterstitial = false;

    /**
     * Rules checked on each ad show (adType 0 or 1) or custom event (adType 3); each rule's count
     * is stored under its toString() key.
     */
    private List<DoodleBI.AdEventLoggingBehavior> additionalAdEventBehaviors = new ArrayList<>();

    /**
     * Holds the JSON of the last batch that failed to upload, or an empty string when nothing is
     * pending.
     */
    private static final String PENDING_RECORD_KEY = "AD_REQ_PENDING_RECORD_KEY2";
    private static final String AF_7_DAYS_AD_CACHE = "AF_7_DAYS_AD_CACHE";
    private static final String TAIJI_TROAS_CACHE = "TAIJI_TROAS_CACHE";
    private static final String TAIJI_TROAS_CACHE_005 = "TAIJI_TROAS_CACHE_005";
    private static final String TAIJI_TROAS_CACHE_01 = "TAIJI_TROAS_CACHE_01";
    private static final String FBVO_TROAS_CACHE = "FBVO_TROAS_CACHE";

    /**
     * Only the first call has effect; later calls keep the earlier URL, IDs and version. The ID
     * lookup is queued instead of run here because getAdvertisingIdInfo blocks.
     */
    protected static void onCreate(@NonNull final Context context, @NonNull String afID, @NonNull String biUrl, @NonNull String appVersion) {
        if (instance == null) {
            instance = new AdShowRecorder();
            instance.biUrl = biUrl;
            instance.client = new OkHttpClient();
            instance.appid = context.getPackageName();
            instance.afID = afID;
            instance.location = LocationUtils.getLocation(context);
            instance.mSharedPreferences = context.getSharedPreferences("bi_sp", Context.MODE_PRIVATE);
            instance.appVersion = appVersion;
            instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If the lookup above threw, adInfo is null and the caught exception leaves
                    // adsID null.
                    try {
                        instance.adsID = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    instance.androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            });
        }
    }

    public static AdShowRecorder getInstance() {
        return instance;
    }

    private void postRecord(boolean isInAppPurchase,
                            boolean isVideo,
                            int placement,
                            AdNetwork network,
                            float ecpm,
                            String adUnitId,
                            String requestId,
                            boolean isBidding,
                            String extra1,
                            String extra2,
                            String extra3,
                            String extra4) {
        // Nothing is queued when the checker says not to record, so such events are neither sent
        // nor kept as pending.
        UserExistenceChecker checker = UserExistenceChecker.getInstance();
        if (checker.shouldRecord()) {
            // Queued so that the blocking network call in recordInner never runs on the caller's
            // thread.
            executor.execute(() -> recordInner(isInAppPurchase, isVideo, placement, network, ecpm, adUnitId, requestId, isBidding, extra1, extra2, extra3, extra4));
        }
    }


    public void setShouldUploadBi(boolean shouldUploadBi) {
        this. shouldUploadBi = shouldUploadBi;
    }

    /**
     * These values are copied onto each new record in recordInner; pending records keep the values
     * they were built with.
     */
    public void setAb1(String a) {
        this.abVersion1 = a;
    }
    public void setAb2(String a) {
        this.abVersion2 = a;
    }
    public void setAb3(String a) {
        this.abVersion3 = a;
    }

    private void recordInner(boolean isInAppPurchase,
                             boolean isVideo,
                             int placement,
                             AdNetwork network,
                             float ecpm,
                             String adUnitId,
                             String requestId,
                             boolean isBidding,
                             String extra1,
                             String extra2,
                             String extra3,
                             String extra4
                             ) {
        DoodleLog.log(DoodleLog.logLevel, TAG,"记录广告 1");
        // -100 marks a null or unmapped network, and an in-app purchase uses -1 for both network
        // and ad type. Example: a FacebookBidder video gives network 2 and adType 1.
        int realNetwork = -100;
        int adType = isVideo ? 1 : 0;
        if (isInAppPurchase) {
            realNetwork = -1;
            adType = -1;
        } else if (network != null) {
            switch (network) {
                case Admob:
                    realNetwork = 0;
                    break;
                case UnityAds:
                    realNetwork = 1;
                    break;
                case IronSource:
                    realNetwork = 3;
                    break;
                case Vungle:
                    realNetwork = 4;
                    break;
                case Facebook:
                case FacebookBidder:
                    realNetwork = 2;
                    break;
                case MAX:
                    realNetwork = 5;
                    break;
            }
        }
        AdRecordRequest.AdRecordSingle adRecordSingle = new AdRecordRequest.AdRecordSingle(8, realNetwork, adType, placement, location, ecpm, adUnitId, requestId, isBidding, DoodleBI.getInstance().getCurrSessionID(), appVersion, extra1, extra2, extra3, extra4, AppFlags.recordFlag, Build.VERSION.SDK_INT);
        adRecordSingle.setAbVersion_1(abVersion1);
        adRecordSingle.setAbVersion_2(abVersion2);
        adRecordSingle.setAbVersion_3(abVersion3);
        // Earlier unsent records are loaded and resent in the same batch as the new one.
        AdRecordRequest adRecordRequest = getPendingRecord();
        adRecordRequest.setAndroidID(androidID);
        adRecordRequest.setUserID(adsID);
        adRecordRequest.setAfID(afID);
        adRecordRequest.setAppID(appid);
        // Only the pending records have their attempt raised, and this happens before the new
        // record joins, so a record resent twice carries two more attempts than it started with.
        for (AdRecordRequest.AdRecordSingle s : adRecordRequest.getRecords()) {
            s.setAttempt(s.getAttempt() + 1);
        }
        adRecordRequest.getRecords().add(adRecordSingle);
        String json = new Gson().toJson(adRecordRequest, new TypeToken<AdRecordRequest>() {
        }.getType());
        DoodleLog.log(DoodleLog.logLevel, TAG, "记录广告 " + json);
        try {
            MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder().url(biUrl).post(body).build();

            Response httpResponse = client.newCall(request).execute();
            // Only status 200 clears the store; any other code, or any exception below, saves the
            // whole batch, new record included, for the next call.
            if (httpResponse.code() != 200) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "记录广告 失败" + httpResponse.toString());
                storePendingRecord(adRecordRequest);
            } else {
                DoodleLog.log(DoodleLog.logLevel, TAG, "记录广告 成功" + httpResponse.toString());
                clearPendingRecord();
            }

        } catch (Exception e) {
            e.printStackTrace();
            DoodleLog.log(DoodleLog.logLevel, TAG, "记录广告 失败"+"ex");
            storePendingRecord(adRecordRequest);
        }

    }

    private void clearPendingRecord() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PENDING_RECORD_KEY, "");
        editor.apply();
    }

    private void storePendingRecord(AdRecordRequest adRecordRequest) {
        // Keeps only the newest five records. Example: 8 records gives from = 3, so indices 3 to 7
        // stay.
        if (adRecordRequest.getRecords().size() > 5) {
            int from = adRecordRequest.getRecords().size() - 5;
            adRecordRequest.setRecords(adRecordRequest.getRecords().subList(from, adRecordRequest.getRecords().size()));
        }
        String json = new Gson().toJson(adRecordRequest, new TypeToken<AdRecordRequest>() {
        }.getType());
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PENDING_RECORD_KEY, json);
        editor.apply();
    }

    /**
     * An empty stored string, which is both the default and what clearPendingRecord writes, yields
     * a fresh empty request.
     */
    private AdRecordRequest getPendingRecord() {
        AdRecordRequest ret;
        String pendingString = mSharedPreferences.getString(PENDING_RECORD_KEY, "");
        Gson gson = new Gson();
        if (pendingString.length() > 0) {
            ret = gson.fromJson(pendingString, new TypeToken<AdRecordRequest>() {
            }.getType());
        } else {
            ret = new AdRecordRequest();
        }
        return ret;
    }

    @Override
    public void onInterstitialAdEcpm(AdNetwork adNetwork,
                                     float ecpm,
                                     String adUnitId,
                                     String requestId,
                                     String extra1,
                                     String maxExtra) {
        // Facebook networks are left to the onFacebookLogging callbacks, which record with
        // isBidding true; extra2 carries maxExtra only for MAX and is an empty string otherwise.
        if (adNetwork != AdNetwork.Facebook && adNetwork != AdNetwork.FacebookBidder) {
            String extra2 = adNetwork == AdNetwork.MAX ? maxExtra : "";
            recordShow(false, currPlacement, adNetwork, ecpm, adUnitId, requestId, false, extra1, extra2);
        }
    }

    @Override
    public void onInterstitialAdShowed(AdNetwork adNetwork) {

    }

    @Override
    public void onVideoAdsEcpm(AdNetwork adNetwork,
                               float ecpm,
                               String adUnitId,
                               String requestId,
                               String extra1,
                               String maxExtra) {
        if (adNetwork != AdNetwork.Facebook && adNetwork != AdNetwork.FacebookBidder) {
            String extra2 = adNetwork == AdNetwork.MAX ? maxExtra : "";
            recordShow(true, currPlacement, adNetwork, ecpm, adUnitId, requestId, false, extra1, extra2);
        }
    }

    @Override
    public void onVideoAdsShowed(AdNetwork adNetwork) {

    }

    @Override
    public void onFacebookLoggingImpression(AdNetwork network,
                                            float ecpm,
                                            String adUnitId,
                                            String requestId,
                                            String extra1,
                                            String unused) {
        recordShow(false, currPlacement, network, ecpm, adUnitId, requestId, true, extra1, "");
    }

    @Override
    public void onFacebookVideoLoggingImpression(AdNetwork network,
                                                 float ecpm,
                                                 String adUnitId,
                                                 String requestId,
                                                 String extra1,
                                                 String unused) {
        recordShow(true, currPlacement, network, ecpm, adUnitId, requestId, true, extra1, "");
    }

    public void setCurrPlacement(int p) {
        currPlacement = p;
    }

    /**
     * Entry point for every ad show. The BI upload depends on shouldUploadBi, but all counters and
     * DoodleBI events below run on each call, on the caller's thread. The LTV that log7DayLtv
     * reads already includes this ecpm, because recordEcpmSp runs just before it.
     */
    public void recordShow(boolean isVideo,
                           int placement,
                           AdNetwork network,
                           float ecpm,
                           String adUnitId,
                           String requestId,
                           boolean isBidding,
                           String extra1,
                           String extra2) {
        if (shouldUploadBi) {
            postRecord(false, isVideo, placement, network, ecpm, adUnitId, requestId, isBidding, extra1, extra2, "", "");
        }
        taiji(ecpm);
        taiji2(ecpm, TAIJI_TROAS_CACHE_005, 0.05f);
        taiji2(ecpm, TAIJI_TROAS_CACHE_01, 0.1f);
        logAroRevenue(ecpm);
        fbvoLogging(ecpm);
        LogAfAd(ecpm);
        LogAf7DaysAd(isVideo);
        LogAdditionalAdEvent(isVideo);
        recordEcpmSp(ecpm);
        log7DayLtv();
    }

    private void recordEcpmSp(float ecpm) {
        // Adds every ecpm, including zero or negative ones, to the running total that getLtv
        // returns and logLtv reads.
        float ltv = mSharedPreferences.getFloat("dd_ltv", 0.0f);
        ltv += ecpm;
        mSharedPreferences.edit().putFloat("dd_ltv", ltv).apply();
    }

    /**
     * Purchases go only to BI, as network -1; they feed neither the LTV total nor any counter in
     * recordShow.
     */
    public void recordInAppPurchase(float ecpm,
                                    int placement,
                                    String extra3,
                                    String extra4) {
        if (shouldUploadBi) {
            postRecord(true, false, placement, null, ecpm, "", "", true, "", "", extra3, extra4);
        }
    }


    private void LogAfAd(float ecpm) {
        DoodleBI.getInstance().LogAfAdViewRevenueEvent(ecpm);
    }

    @Deprecated
    public void LogAf7DaysAd(boolean isVideo) {
        // Returns before the time check when no thresholds were set through
        // setAf7DaysAdLoggingBehavior.
        if (af7DaysAdThreshold == null) {
            DoodleLog.log(DoodleLog.logLevel, TAG, "af7DaysAdThreshold is null");
            return;
        }
        UserExistenceChecker checker = UserExistenceChecker.getInstance();
        long currTime = System.currentTimeMillis();
        // 不在7天内的不上传
        if (currTime - checker.getFirstOpenTime() > 7 * 24 * 3600 * 1000) {
            return;
        }
        // The counter rises only for a show type enabled by the flags, and it is saved only when
        // it rose. Example: thresholds {3, 5}, video logging on, stored 2: a video show makes 3,
        // logs threshold 3 and saves 3.
        int oldCache = mSharedPreferences.getInt(AF_7_DAYS_AD_CACHE, 0);
        int newCache = oldCache;
        if (isVideo && af7DaysShouldLogVideo) {
            ++newCache;
        }
        if (!isVideo && af7DaysShouldLogInterstitial) {
            ++newCache;
        }
        if (newCache == oldCache) {
            DoodleLog.log(DoodleLog.logLevel, TAG, "no increment "+isVideo + " "+af7DaysShouldLogVideo+" "+af7DaysShouldLogInterstitial);
            return;
        }
        for (int p : af7DaysAdThreshold) {
            if (p == newCache) {
                DoodleBI.getInstance().LogAf7DaysAd(p);
            }
        }

        mSharedPreferences.edit().putInt(AF_7_DAYS_AD_CACHE, newCache).apply();
        DoodleLog.log(DoodleLog.logLevel, TAG, "finish "+newCache + " "+isVideo+" "+af7DaysShouldLogVideo+" "+af7DaysShouldLogInterstitial);
    }

    public void LogAdditionalAdEvent(boolean isVideo) {
        if (additionalAdEventBehaviors.isEmpty()) {
            DoodleLog.log(DoodleLog.logLevel, TAG, "additionalAdEventBehaviors is empty");
            return;
        }
        for (DoodleBI.AdEventLoggingBehavior behavior : additionalAdEventBehaviors) {
            // adType 0 counts interstitial shows and 1 counts video shows; 3 belongs to
            // LogAdditionalCustomEvent, and any other value is skipped with a log line.
            if (!(behavior.adType == 0
                    || behavior.adType == 1
                    || behavior.adType == 3)) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "Not valid ad log type " + behavior.toString());
                continue;
            }

            if (behavior.adType == 3) {
                continue;
            }

            if (isVideo && behavior.adType == 0) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "Video should not log " + behavior.toString());
                continue;
            }
            if (!isVideo && behavior.adType == 1) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "Interstitial should not log " + behavior.toString());
                continue;
            }

            // The window is hourInterval hours from first open; the L suffix keeps the product in
            // long arithmetic, so large intervals do not wrap.
            UserExistenceChecker checker = UserExistenceChecker.getInstance();
            long currTime = System.currentTimeMillis();
            // 不在behavior要求的时间内的不上传
            if (currTime - checker.getFirstOpenTime() > behavior.hourInterval * 3600000L) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "ad log exceed time limit " + behavior.toString());
                continue;
            }
            // The count is saved before thresholds are checked, and it only grows, so each
            // threshold fires once as the count reaches it. Rules with equal toString() share one
            // counter.
            int cache = mSharedPreferences.getInt(behavior.toString(), 0);
            ++cache;
            mSharedPreferences.edit().putInt(behavior.toString(), cache).apply();
            for (int p : behavior.threshold) {
                if (cache == p) {
                    DoodleBI.getInstance().LogAdditionalAfAd(p, behavior.adType, behavior.hourInterval);
                    DoodleBI.getInstance()._LogAdditionalAfAd2(p, behavior.adType, behavior.hourInterval);
                }
            }
        }
    }

    public void LogAdditionalCustomEvent(String prefix) {
        if (additionalAdEventBehaviors.isEmpty()) {
            DoodleLog.log(DoodleLog.logLevel, TAG, "additionalAdEventBehaviors is empty");
            return;
        }
        // Only adType 3 rules that are CustomEventLoggingBehavior and whose prefix equals the
        // argument are counted.
        for (DoodleBI.AdEventLoggingBehavior behavior : additionalAdEventBehaviors) {
            if (behavior.adType != 3) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "not valid custom event log behavior, try next " + behavior.toString());
                continue;
            }

            UserExistenceChecker checker = UserExistenceChecker.getInstance();
            long currTime = System.currentTimeMillis();
            // 不在behavior要求的时间内的不上传
            if (currTime - checker.getFirstOpenTime() > behavior.hourInterval * 3600000L) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "custom event log exceed time limit " + behavior.toString());
                continue;
            }
            if (!(behavior instanceof DoodleBI.CustomEventLoggingBehavior)) {
                DoodleLog.log(DoodleLog.logLevel, TAG, "not valid custom event log behavior, try next " + behavior.toString());
                continue;
            }
            DoodleBI.CustomEventLoggingBehavior castedBehavior = (DoodleBI.CustomEventLoggingBehavior) behavior;
            if (!castedBehavior.prefix.equals(prefix)) {
                continue;
            }
            // Example: threshold {1, 10}: the first matching call makes the count 1 and sends the
            // event with 1; the tenth sends it with 10.
            int cache = mSharedPreferences.getInt(behavior.toString(), 0);
            ++cache;
            mSharedPreferences.edit().putInt(behavior.toString(), cache).apply();
            for (int p : behavior.threshold) {
                if (cache == p) {
                    DoodleBI.getInstance()._LogAdditionalCustomEvent(p, castedBehavior.prefix, behavior.hourInterval);
                }
            }
        }
    }

    @Deprecated
    public void setAf7DaysAdLoggingBehavior(int[] arr, boolean shouldLogVideo, boolean shouldLogInterstitial) {
        this.af7DaysAdThreshold = arr;
        this.af7DaysShouldLogVideo = shouldLogVideo;
        this.af7DaysShouldLogInterstitial = shouldLogInterstitial;
    }

    public void addAdditionalAdEvent(DoodleBI.AdEventLoggingBehavior p) {
        // Duplicates are not filtered; two equal rules share one key, so each event raises that
        // counter by 2.
        additionalAdEventBehaviors.add(p);
    }

    /**
     * The sum kept by recordEcpmSp, or 0 before any show is recorded.
     */
    public float getLtv() {
        return mSharedPreferences.getFloat("dd_ltv", 0.0f);
    }

    /**
     * Affects only records created after the call; pending ones keep the version they were built
     * with.
     */
    public void setAppVersion(String s) {
        appVersion = s;
    }

    /**
     * Accumulates positive ecpm under its own cache key. Once the sum reaches threshold, it sends
     * the whole sum, not the threshold, and resets to 0. Example: threshold 0.05, stored 0.03,
     * ecpm 0.03: the sum 0.06 is sent and the cache becomes 0.
     */
    private void taiji2(float ecpm, String cache, float threshold) {
        if (ecpm <= 0) {
            return;
        }
        float old = mSharedPreferences.getFloat(cache, 0.0f);
        float newCache = ecpm + old;
        if (newCache >= threshold) {
            DoodleBI.getInstance().LogTaichiTroasFirebaseAdRevenueEvent2(newCache, threshold);
            mSharedPreferences.edit().putFloat(cache, 0f).apply();
        } else {
            mSharedPreferences.edit().putFloat(cache, newCache).apply();
        }
    }

    /**
     * Same scheme as taiji2 with a fixed 0.01 step on its own key: ecpm 0.004 stores 0.004, then
     * ecpm 0.007 sends 0.011 and clears.
     */
    private void taiji(float ecpm) {
        if (ecpm <= 0) {
            return;
        }
        float old = mSharedPreferences.getFloat(TAIJI_TROAS_CACHE, 0.0f);
        float newCache = ecpm + old;
        if (newCache >= 0.01) {
            DoodleBI.getInstance().LogTaichiTroasFirebaseAdRevenueEvent(newCache);
            mSharedPreferences.edit().putFloat(TAIJI_TROAS_CACHE, 0f).apply();
        } else {
            mSharedPreferences.edit().putFloat(TAIJI_TROAS_CACHE, newCache).apply();
        }
    }

    private void log30DayLtv() {
        logLtv(30);
    }

    private void log7DayLtv() {
        logLtv(7);
    }

    /**
     * Reports LTV steps of 10 up to 250 in hundredths, each at most once per day window, and only
     * while the user is within that many days of first open.
     */
    private void logLtv(int day) {
        UserExistenceChecker checker = UserExistenceChecker.getInstance();
        long currTime = System.currentTimeMillis();
        // 超过指定天数的不上传
        if (currTime - checker.getFirstOpenTime() > day * 24 * 3600 * 1000L) {
            return;
        }
        // The cast truncates: an LTV of 0.37 gives 37, so steps 10, 20 and 30 are checked and new
        // ones sent, and the loop stops at 40; 0.399 gives 39 and does not reach 40.
        int ltvValue = (int)(getLtv() * 100);
        for (int i = 10; i <= 250; i += 10) {
            if (ltvValue >= i) {
                if (!getAndSetLtvLogged(day, i)) {
                    DoodleBI.getInstance()._LogLtv(i, day);
                }
            } else {
                break;
            }
        }
    }

    private boolean getAndSetLtvLogged(int day, int i) {
        // Key example: day 7, step 30 gives dd_7d_ltv_30. The flag is set before the event is
        // sent, so a step is reported only once, even across restarts.
        String key = String.format(Locale.US, "dd_%dd_ltv_%d", day,i);
        boolean ret = mSharedPreferences.getBoolean(key, false);
        if (!ret) {
            mSharedPreferences.edit().putBoolean(key, true).apply();
        }
        return ret;
    }

    private void logAroRevenue(float ecpm) {
        Log.d("BI_FIREBASE", "ad price is " + ecpm);
        // Each positive ecpm is sent on its own, with no accumulation.
        if (ecpm > 0) {
            Log.d("BI_FIREBASE", "firebase log");
            DoodleBI.getInstance().LogAroFirebaseAdRevenueEvent(ecpm);
        } else {
            Log.d("BI_FIREBASE", "no no no log");
        }
    }

    /**
     * Same accumulate-and-flush scheme as taiji, with a 0.2 step on FBVO_TROAS_CACHE.
     */
    private void fbvoLogging(float ecpm) {
        if (ecpm <= 0) {
            return;
        }
        float old = mSharedPreferences.getFloat(FBVO_TROAS_CACHE, 0.0f);
        float newCache = ecpm + old;
        if (newCache >= 0.2f) {
            DoodleBI.getInstance().LogFbvoAppsflyerAdRevenueEvent(newCache);
            mSharedPreferences.edit().putFloat(FBVO_TROAS_CACHE, 0f).apply();
        } else {
            mSharedPreferences.edit().putFloat(FBVO_TROAS_CACHE, newCache).apply();
        }
    }

}
