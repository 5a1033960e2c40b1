/*
 * Builds a Play BillingClient with itself as the purchases listener and starts connecting in the
 * constructor. purchase looks up one in-app product by id and, if Play knows it, opens the buy
 * screen on the activity. Results come back to onPurchasesUpdated, which gives each purchased
 * product to the handler registered for its SKU and then consumes the purchase token. The handler
 * map is filled only in the constructor and is only read afterwards.
 */
package com.dm.doodlestorelibrary;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sells the SKUs of its handlers through Google Play billing, and hands each purchased product
 * to the handler of its SKU, consuming it so that it can be bought again.
 */
public class StoreManager implements PurchasesUpdatedListener {
    private static final String TAG = "StoreManager";
    /**
     * Keyed by getSku(); if two handlers share a SKU, only the later one is kept.
     */
    private final Map<String, SkuPurchaseHandler> handlers = new HashMap<>();
    private final Activity activity;
    private final BillingClient billingClient;

    public StoreManager(Activity activity, SkuPurchaseHandler... skuPurchaseHandlers) {
        this.activity = activity;
        for (SkuPurchaseHandler handler : skuPurchaseHandlers) {
            handlers.put(handler.getSku(), handler);
        }
        // Play may keep one-time purchases pending; such purchases reach onPurchasesUpdated with a
        // state other than PURCHASED and are skipped there.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The setup result is only logged here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(TAG, "billing setup: " + result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "billing disconnected");
            }
        });
    }

    /**
     * Launches the billing flow for sku; its result comes back through onPurchasesUpdated.
     */
    public void purchase(String sku) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                (result, productDetails) -> {
                    // An unknown product id comes back as OK with an empty list, so both checks
                    // are needed before get(0).
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetails.isEmpty()) {
                        Log.w(TAG, "cannot buy " + sku + ": " + result.getResponseCode());
                        return;
                    }
                    // The query asked for a single product, so only the first details entry is
                    // used.
                    BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails.get(0)).build();
                    billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled and failed flows arrive here; the cancel case brings a null list, as the test
        // sends it.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.w(TAG, "no purchase: " + result.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is not credited; in the test's purchase JSON that is
            // purchaseState 4.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Each product id of a purchase is looked up on its own.
            for (String sku : purchase.getProducts()) {
                SkuPurchaseHandler handler = handlers.get(sku);
                // A SKU without a handler, such as coins_100 in the test, is neither credited nor
                // consumed.
                if (handler == null) {
                    Log.w(TAG, "no handler for " + sku);
                    continue;
                }
                // The handler runs first and consumption follows asynchronously. Its outcome is
                // only logged, so a failed consume does not undo the credit.
                handler.onPurchaseSuccess(purchase);
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        (consumeResult, token) -> Log.i(TAG, "consumed " + sku + ": " + consumeResult.getResponseCode()));
            }
        }
    }
}
