// Stand-in for Play Billing's Purchase: a product a test granted (see BillingClient.grantForTest).
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public String getPurchaseToken() { return purchaseToken; }

    /** Granted purchases come acknowledged (no acknowledgePurchase in this stand-in). */
    public boolean isAcknowledged() { return true; }
}
