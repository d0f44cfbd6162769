/* Stand-in for Google Play billing (a billing service; served versions lack this API). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
