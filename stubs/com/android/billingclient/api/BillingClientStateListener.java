/* Stand-in for Google Play Billing: a store where nothing is paid for (see README.md). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
