// Stand-in for Play Billing's PurchasesUpdatedListener (Java, so overrides may take List or MutableList).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
