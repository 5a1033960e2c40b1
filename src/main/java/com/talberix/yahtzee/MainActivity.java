/*
 * Starts BI before the store in onCreate and exposes the methods the Unity game calls by name.
 * Purchase results reach the game through UnitySendMessage.
 */
package com.talberix.yahtzee;

import android.os.Bundle;

import com.dm.doodlestorelibrary.StoreManager;
import com.doodlemobile.doodle_bi.AdShowRecorder;
import com.doodlemobile.doodle_bi.DoodleBI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's start: the Unity player, with BI and the store of hint packs; the game calls the
 * public methods below.
 */
public class MainActivity extends UnityPlayerActivity {
    StoreManager store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BI starts first, so the recorder exists before any delivered purchase is recorded.
        DoodleBI.start(this, getString(R.string.bi_url), BuildConfig.VERSION_NAME);
        // 99 and 299 are prices in cents; the test's BI record shows 99 as 0.99.
        store = new StoreManager(this,
                new HintGoods(this, "hints_small", 99, new int[]{1}, new int[]{5}),
                new HintGoods(this, "hints_large", 299, new int[]{1}, new int[]{20}));
    }

    public void purchase(String sku) {
        store.purchase(sku);
    }

    public void purchaseVerify(String orderid, String sku, String txnid, float price, long txntime) {
        AdShowRecorder.getInstance().recordInAppPurchase(price, 0, sku, orderid);
    }

    /** The SKUs bought so far, each behind a "/"; "" when there are none. */
    public String getPurchasePreferences() {
        // Mode 0 is MODE_PRIVATE.
        return getSharedPreferences("PurchaseInfo", 0).getString("SKU", "");
    }

    public void onBillingSuccess(String sku) {
        // Calls OnBillingSuccess on the game object PurchaseManager, with the SKU as its argument.
        UnityPlayer.UnitySendMessage("PurchaseManager", "OnBillingSuccess", sku);
    }
}
