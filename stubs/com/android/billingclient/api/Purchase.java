// Stand-in for Play Billing's Purchase: a product a test granted (see BillingClient.grantForTest).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;

    Purchase(String sku) { this.sku = sku; }

    public ArrayList<String> getSkus() { return new ArrayList<>(List.of(sku)); }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
