/*
 * Wraps one Google Play BillingClient for one activity and forwards each answer it gets to the
 * single BillingUpdatesListener given at construction. The client is built with this object as its
 * purchases listener, so the results of a launched purchase flow come back through
 * onPurchasesUpdated and pass straight on. serviceConnection starts the connection that the other
 * calls use, and keeps two flags that callers can poll. startPurchase stores the SKU details it
 * finds in mLastDetails, which getLastDetails hands out. destroy ends the connection and clears
 * the connected flag.
 */
package real.slots.api.googleplay.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play billing for one activity: connects when asked, looks up and buys a SKU,
 * re-queries and consumes purchases. Every answer goes to the BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "BillingManager";

    /**
     * Every result leaves this class through these four callbacks; onPurchasesUpdated carries flow
     * results, SKU lookup failures and purchase queries alike.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(BillingResult billingResult);
        void onBillingServiceDisconnected();
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
        void onConsumeFinished(BillingResult billingResult, String purchaseToken);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    private boolean mIsServiceConnected = false;
    /**
     * Set true when a connection starts and cleared by either connection callback; only a setup
     * answer of OK sets mIsServiceConnected.
     */
    private boolean mIsServiceConnecting = false;
    /**
     * Details of the SKU that the last purchase looked up.
     */
    private SkuDetails mLastDetails = null;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes purchase-flow results to onPurchasesUpdated below;
        // enablePendingPurchases is required by the library's builder.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    public boolean isServiceConnecting() {
        return mIsServiceConnecting;
    }

    public SkuDetails getLastDetails() {
        return mLastDetails;
    }

    public void serviceConnection() {
        // Raised before startConnection so that a poll during the handshake already sees a
        // connection in progress.
        mIsServiceConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mIsServiceConnecting = false;
                // Any code other than OK leaves the manager marked as not connected, but the
                // listener still receives the result and decides what to do.
                mIsServiceConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                mBillingUpdatesListener.onBillingClientSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects after a drop; the caller has to call serviceConnection
                // again.
                mIsServiceConnecting = false;
                mIsServiceConnected = false;
                mBillingUpdatesListener.onBillingServiceDisconnected();
            }
        });
    }

    /**
     * Looks up skuId and launches its purchase flow, replacing oldSku when one is given. A lookup
     * that fails, or finds no such product, is reported as a purchase update without purchases.
     */
    public void startPurchase(final String skuId, final String oldSku, String skuType) {
        // The query names exactly one SKU of the given type, for example "coins_100" as an in-app
        // product.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId)).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed lookup passes the store's own result on, with null purchases.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onPurchasesUpdated(billingResult, null);
                } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.w(TAG, "SKU not found: " + skuId);
                    mBillingUpdatesListener.onPurchasesUpdated(BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                            .setDebugMessage("SKU not found: " + skuId).build(), null);
                } else {
                    // Only one SKU was asked for, so the first entry is the one; keeping it lets a
                    // later purchase answer be matched to this lookup.
                    mLastDetails = skuDetailsList.get(0);
                    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(mLastDetails);
                    // With oldSku null the flow is a plain purchase; otherwise the library
                    // replaces the old SKU.
                    if (oldSku != null) {
                        flowParams.setOldSku(oldSku);
                    }
                    // The outcome of the flow arrives later through onPurchasesUpdated, not here.
                    mBillingClient.launchBillingFlow(mActivity, flowParams.build());
                }
            }
        });
    }

    public void queryPurchases() {
        // This call runs synchronously and covers in-app products only, not subscriptions; its
        // result reaches the listener the same way a flow result does.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        mBillingUpdatesListener.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // The token passed on is the one the library returns with the consume answer.
                mBillingUpdatesListener.onConsumeFinished(billingResult, token);
            }
        });
    }

    /**
     * The store's answer to a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mBillingUpdatesListener.onPurchasesUpdated(billingResult, purchases);
    }

    public void destroy() {
        mBillingClient.endConnection();
        // mIsServiceConnecting is left as it was.
        mIsServiceConnected = false;
    }
}
