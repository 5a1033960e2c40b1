/*
 * Runs MainActivity under Robolectric with MockWebServer on the bi_url port. It checks the
 * launcher setup, the path of a delivered purchase through StoreManager to the BI post and the
 * game message, and that a failed or unknown purchase leaves everything untouched. Purchases are
 * built from JSON and handed straight to onPurchasesUpdated, so Play itself is never involved.
 */
package com.talberix.yahtzee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.doodlemobile.doodle_bi.AdShowRecorder;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer biServer = new MockWebServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        biServer.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(context.getString(R.string.bi_url)).port());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before each test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        biServer.shutdown();
    }

    private void deliver(String sku, int state) throws Exception {
        // In this JSON a purchaseState of 0 gives a purchased Purchase and 4 a pending one. The
        // order id embeds the SKU, so each BI record can be told apart.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1-" + sku + "\",\"productIds\":[\"" + sku
                + "\"],\"purchaseToken\":\"token\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}", "signature");
        // Calls the listener directly with OK, as Play would after a purchase.
        activity.store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
    }

    @Test
    public void launcherStartsMainActivityWithItsThemeIconAndServices() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Starts whatever class the launcher intent names; the cast fails unless that class is
        // MainActivity.
        MainActivity started = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(started.findViewById(android.R.id.content) != null && started.getWindow().getDecorView().isShown());
        TypedArray theme = started.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground, android.R.attr.windowActionBar});
        // The window background must be the splash colour, and the action bar must be off.
        assertEquals(context.getColor(R.color.staticSplashScreenBackgroundColor), ((ColorDrawable) theme.getDrawable(0)).getColor());
        assertEquals(false, theme.getBoolean(1, true));
        assertEquals(R.mipmap.app_icon, context.getApplicationInfo().icon);
        assertEquals(0xFF5478C5, ((BitmapDrawable) context.getDrawable(R.mipmap.app_icon)).getBitmap().getPixel(0, 0));
        assertEquals("Dice Game", context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
        assertNotNull(AdShowRecorder.getInstance());
        assertNotNull(started.store);
    }

    @Test
    public void boughtHintPackReachesHintGoodsBiAndTheGame() throws Exception {
        // One queued 200 per purchase, for the two BI posts that follow.
        biServer.enqueue(new MockResponse());
        biServer.enqueue(new MockResponse());
        activity.purchase("hints_small");
        // Runs the product query that purchase queued; the deliveries below do not wait on it.
        shadowOf(Looper.getMainLooper()).idle();
        deliver("hints_small", 0);
        deliver("hints_large", 0);

        // Each credited SKU is appended behind a slash, in delivery order.
        assertEquals("/hints_small/hints_large", activity.getPurchasePreferences());
        RecordedRequest first = biServer.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/bi", first.getPath());
        String body = first.getBody().readUtf8();
        // 99 cents appear as ecpm 0.99, with network and adType -1 marking a purchase.
        assertTrue(body, body.contains("\"network\":-1,\"adType\":-1,\"placement\":0,\"location\":\"US\",\"ecpm\":0.99,"));
        assertTrue(body, body.contains("\"extra3\":\"hints_small\",\"extra4\":\"GPA.1-hints_small\""));
        assertNotNull(biServer.takeRequest(10, TimeUnit.SECONDS));
        // The game hears of hints_small first, and gets two messages in all, one per delivered
        // SKU.
        assertEquals("PurchaseManager.OnBillingSuccess(hints_small)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        assertEquals(2, ShadowLog.getLogsForTag("UnityPlayer").size());
    }

    @Test
    public void unpaidPendingOrUnknownPurchasesCreditNothing() throws Exception {
        activity.purchase("hints_small");
        shadowOf(Looper.getMainLooper()).idle();
        // State 4 is pending, and the unknown SKU coins_100 has no handler; neither is credited.
        deliver("hints_small", 4);
        deliver("coins_100", 0);
        // A cancel comes with a null list and must return before the loop.
        activity.store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);

        assertEquals("", activity.getPurchasePreferences());
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        // No BI post is made for any of them.
        assertEquals(0, biServer.getRequestCount());
    }

    @Test
    public void purchasePreferencesReturnTheStoredSkus() {
        assertEquals("", activity.getPurchasePreferences());
        // commit writes synchronously, so the read right after sees the value.
        context.getSharedPreferences("PurchaseInfo", 0).edit().putString("SKU", "/hints_large").commit();
        assertEquals("/hints_large", activity.getPurchasePreferences());
    }
}
