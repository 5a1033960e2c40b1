/*
 * Holds one SKU string given at construction and exposes it through the final getSku; subclasses
 * implement onPurchaseSuccess to handle a Purchase.
 */
package com.dm.doodlestorelibrary;

import com.android.billingclient.api.Purchase;

public abstract class SkuPurchaseHandler {
    protected String sku;
    public abstract void onPurchaseSuccess(Purchase purchase);

    public SkuPurchaseHandler(String sku){
        this.sku = sku;
    }

    public final String getSku() {
        return sku;
    }
}
