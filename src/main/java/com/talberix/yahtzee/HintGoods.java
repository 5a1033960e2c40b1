/*
 * Handles a completed purchase of one SKU. It reports the order to the activity for verification,
 * appends the SKU to a slash-separated history kept in shared preferences, and then tells the
 * activity the purchase succeeded.
 */
package com.talberix.yahtzee;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.dm.doodlestorelibrary.SkuPurchaseHandler;

public class HintGoods extends SkuPurchaseHandler {
    private final int[] itemIds;
    private final int[] amounts;
    private final int price;
    private final MainActivity activity;


    /**
     * The price is in hundredths of the currency unit. The sku goes to the SkuPurchaseHandler
     * constructor, and the sku field read below comes from that superclass.
     */
    public HintGoods(MainActivity activity, String sku, int price, int[] itemIds, int[] amounts) {
        super(sku);
        this.activity = activity;
        this.price = price;
        this.itemIds = itemIds;
        this.amounts = amounts;
    }

    @Override
    public void onPurchaseSuccess(final Purchase purchase) {
        Log.i("purchase", "[PURCHASE] -> " + sku);
        {

            String orderid = purchase.getOrderId();
            String txnid = purchase.getPurchaseToken();
            long txntime = purchase.getPurchaseTime();

            // price / 100f turns hundredths into whole units; for example, 199 becomes 1.99.
            activity.purchaseVerify(orderid, sku, txnid, price / 100f, txntime);

            String purchasePreferences = activity.getPurchasePreferences();
            SharedPreferences preferences = activity.getSharedPreferences("PurchaseInfo", 0);
            SharedPreferences.Editor editor = preferences.edit();

            // Each success appends "/" plus the SKU, so a stored "/x" becomes "/x/y", and a
            // repeated purchase adds the SKU again.
            purchasePreferences += "/";
            purchasePreferences += sku;

            editor.putString("SKU", purchasePreferences);
            editor.apply();

            activity.onBillingSuccess(sku);
        }
}
}
