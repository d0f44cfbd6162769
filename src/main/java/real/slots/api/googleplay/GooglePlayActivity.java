/*
 * Runs a single billing request, either a buy or a consume, that the web layer sends through an
 * intent, and then reports the result back to the webview. onCreate checks the "action" and
 * "CallBackID" extras and parses the options. It then calls Buy or Consume, and each one first
 * makes sure the billing service is connected. When the service is not yet connected, the work
 * waits until the listener gets a successful setup result, which then runs doBuy or doConsume
 * based on the stored action. The listener turns each purchase or consume result into a [status,
 * message, payload] callback, where 0 marks success and 1 an error, and then closes the activity.
 */
package real.slots.api.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import real.slots.api.googleplay.billing.BillingManager;
import real.slots.api.googleplay.billing.BillingProvider;

public class GooglePlayActivity extends AppCompatActivity implements BillingProvider {

    /**
     * Callback ID of the current request; every callback from this activity uses it.
     */
    private String CallBackID = null;
    /**
     * Options parsed from the intent; the result callbacks reuse this same object as their
     * payload, so the web side gets back its own options plus any added fields.
     */
    private JSONObject mOptions = null;

    private UpdateListener mUpdateListener = null;
    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    private BillingManager mBillingManager = null;
    /**
     * Counts how many times in a row the purchases have been queried again after an "already
     * owned" result with no purchases; it is reset once any other outcome is handled.
     */
    private int mQueryNumber = 0;
	public static final String TAG = "=GooglePlay=";
	/**
	 * Static so that the listener's setup callback can tell which operation was pending when the
	 * connection finished.
	 */
	private static String mActionTypeString = "";
	private static boolean _bInited = false;
	private static String mLastSku = null;

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Constant answers that the provider interface requires.
     */
    @Override
    public boolean isTankFull() {
        return true;
    }

    @Override
    public boolean isPremiumPurchased() {
        return false;
    }

    @Override
    public boolean isGoldMonthlySubscribed() {
        return false;
    }

    @Override
    public boolean isGoldYearlySubscribed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager and the listener are created on this instance, and Init and doBuy use them.
		if(!_bInited){
			mUpdateListener = new UpdateListener();
			mBillingManager = new BillingManager(this, mUpdateListener);
		}
        // Replaces the main thread's StrictMode policy with one that permits every operation it
        // would otherwise detect.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent intent = getIntent();

		mActionTypeString = intent.getStringExtra("action");
        if (mActionTypeString.isEmpty()) {
			Log.e(TAG,"Action Error isNull");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("GooglePlay Action isNull!");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, intent.getStringExtra("CallBackID"), pArgs, JSUtil.ERROR, false);
            finish();
            return;
        }

		// When the options extra is missing or is not valid JSON, mOptions stays null.
		mOptions = null;
		String szOptions = intent.getStringExtra("options");

		Log.w(TAG,"GooglePay Options:"+ szOptions);
		if (szOptions != null && szOptions!= ""){
			try {
				mOptions = new JSONObject(szOptions);
			} catch(Exception e) {
				mOptions = null;
			}
		}

		CallBackID = intent.getStringExtra("CallBackID");

        if (CallBackID.isEmpty()) {
			Log.e(TAG,"SDK Error Tools CallBackID isNull ");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("GooglePlay CallBackID isNull");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
            finish();
            return;
        }
		// Only the buy and consume tags are handled here; any other tag, including the sign-in
		// tag, gets an error callback and the activity closes.
		if(mActionTypeString.equals(GooglePlay.ACTION_BUY)){
			Buy();
		}else if(mActionTypeString.equals(GooglePlay.ACTION_CONSUME)){
			Consume();
		}else{
			Log.e(TAG,"Action Error: Action["+mActionTypeString+"] Not Register!.");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("GooglePlay Action["+mActionTypeString+"] Not Register!.");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
			finish();
			return;
		}
	}

	/**
	 * Returns true only when the service is already connected. Otherwise it starts a connection,
	 * or leaves one already in progress alone, and returns false, so the caller does nothing now
	 * and the setup callback does the work later.
	 */
	protected boolean Init(){
		if(mBillingManager.isServiceConnected()){
			Log.e(TAG,"Init Billing Service connected");
			return true;
		}else{
			if(mBillingManager.isServiceConnecting()){
				Log.e(TAG,"Init Billing Service connecting");
			}else{
				Log.e(TAG,"Init Billing Service start connecting");
                mBillingManager.serviceConnection();
			}
		}
		
		return false;
	}

    protected void Buy()
    {
    	if(Init()){
    		doBuy();
    	}
    }

    /**
     * Reads "sku" and "oldSku" from the options; when the key is missing, the SKU stays empty and
     * the old SKU stays null.
     */
    protected void doBuy() {
        // 从网页参数获取商品SKU；支付通道类型固定为 inapp
		String szSKU    = "";
		String szOldSKU    = null;
		// The purchase type is always INAPP; reading "skyType" does not change it.
		String szSKUTYPE = BillingClient.SkuType.INAPP;
		try {
			if (mOptions.has("sku"))
				szSKU = mOptions.getString("sku");
			if (mOptions.has("oldSku"))
				szOldSKU = mOptions.getString("oldSku");
			if (mOptions.has("skyType"))
				mOptions.getString("skyType");

		} catch (Exception e){
			e.printStackTrace();
		}
		
		Log.e(TAG,"====Buy=== SKU:"+szSKU);
		// Stored in a static field, so it outlives this activity instance.
		mLastSku = szSKU;
        getBillingManager().startPurchase(szSKU, szOldSKU, szSKUTYPE);
    }
	
	protected void Consume(){
    	if(Init()){
			doConsume();
    	}
	}

	/**
	 * The purchase token to consume comes from the options key "token", and it is empty when that
	 * key is missing.
	 */
	protected void doConsume(){
		String szToken = "";
		try {
			if (mOptions.has("token"))
				szToken = mOptions.getString("token");
		} catch (Exception e){
			e.printStackTrace();
		}
		Log.e(TAG,"====Consume===");
        getBillingManager().consumeAsync(szToken);

	}

	/**
	 * Gets the billing manager's events and turns each one into a single web callback.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {

	    @Override
	    public void onBillingClientSetupFinished(BillingResult billingResult) {
			Log.w(TAG,"=====onBillingClientSetupFinished ===== code:"+billingResult.getResponseCode()+" DebugMessage:"+billingResult.getDebugMessage());
			Log.w(TAG,"=====onBillingClientSetupFinished ===== mActionTypeString:"+mActionTypeString);
			// A successful setup resumes the operation that Init postponed, and no callback is
			// sent yet; the purchase or consume result will send it.
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				if (mActionTypeString.equals(GooglePlay.ACTION_BUY)) {
					doBuy();
				} else if (mActionTypeString.equals(GooglePlay.ACTION_CONSUME)) {
					doConsume();
				}
				return;
			}

			Log.e(TAG,"onBillingClientSetupFinished Faild");
			JSONArray pArgs = new JSONArray();

			// The error code and debug message are written into the caller's options object, so
			// the payload holds both.
			JSONObject pResult = mOptions;
			try {
				pResult.put("code",  billingResult.getResponseCode());
				pResult.putOpt("DebugMessage",  billingResult.getDebugMessage());
			} catch (Exception e) {
				Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
			}

			pArgs.put(1);
			pArgs.put("GooglePlay Service Connecting Error ");
			pArgs.put(pResult);
			Log.e(TAG,"g_IWebview:"+GooglePlay.g_IWebview+"  CallbackID:"+CallBackID);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
	    }

	    @Override
	    public void onBillingServiceDisconnected() {
			Log.w(TAG,"=====onBillingServiceDisconnected =====");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("GooglePlay Service Connecting Error ");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
	        finish();
	    }

	    @Override
	    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
			int nPurSize = (purchaseList == null)?0:purchaseList.size();
			Log.w(TAG,"=====onPurchasesUpdated ===== code:"+billingResult.getResponseCode()+" DebugMessage:"+billingResult.getDebugMessage()+" purchaseList size:"+nPurSize);
			if (purchaseList != null) {
			    for (Purchase purchase : purchaseList) {
					Log.w(TAG,"=====onPurchasesUpdated Purchase===== sign" + purchase.getSignature());
			    }
			}
			//当响应码7(ITEM_ALREADY_OWNED)且purchases为空时，重新查询，最多5次。
		     if(mQueryNumber < 5 && billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
		    			  (purchaseList == null || purchaseList.size() < 1)) {
		    	 // Example: the store answers "already owned" (7) with no purchases. The first
		    	 // five such answers each start a new query, which brings mQueryNumber up to 5. On
		    	 // the sixth answer the check fails, the counter resets, and the empty list leads
		    	 // to the error callback with code 7.
		    	 mQueryNumber++;
		    	 mBillingManager.queryPurchases();
		    	 return;
		     }
		     mQueryNumber = 0;
		    //响应码7且purchaseList不为空时，与OK一样处理
		    if( (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ||
	        		billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) &&
	        		(purchaseList != null && purchaseList.size() > 0)) {
				// The details of the last SKU that was looked up are added only to the purchase
				// whose SKU matches them.
				SkuDetails skuDetail = getBillingManager().getLastDetails();
				
				JSONArray pArgs = new JSONArray();

				// An "already owned" result that does include purchases is reported as success, in
				// the same way as OK.
				JSONObject pResult = mOptions;
				JSONArray PurchasesJson = new JSONArray();
				for (Purchase purchase : purchaseList) {
					JSONObject oObj = new JSONObject();
					try {
						oObj.putOpt("token",purchase.getPurchaseToken());
						oObj.putOpt("sign",purchase.getSignature());
						oObj.putOpt("purchase",purchase.getOriginalJson());
						if(skuDetail != null && skuDetail.getSku().equals(purchase.getSku()) )
							oObj.putOpt("detail",skuDetail.getOriginalJson());
					} catch (Exception e) {
						Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
						oObj = null;
					}
					// If building an entry throws, that purchase is skipped rather than ending the
					// whole callback.
					if(oObj != null)
						PurchasesJson.put(oObj);
				}
				try {
				// When every entry was skipped, the "purchases" key is left out, but the callback
				// still reports success.
				if(PurchasesJson.length() > 0)
					pResult.putOpt("purchases", PurchasesJson);
				} catch (Exception e) {
					Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
				}
				pArgs.put(0);
				pArgs.put("GooglePlay Purchases Succeed ");
				pArgs.put(pResult);

				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.OK, false);
				GooglePlayActivity.this.finish();
		    } else {
				JSONArray pArgs = new JSONArray();
				JSONObject pResult = mOptions;
				try {
					pResult.put("code",  billingResult.getResponseCode());
					pResult.putOpt("DebugMessage",  billingResult.getDebugMessage());
				} catch (Exception e) {
					Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
				}
				pArgs.put(1);
				pArgs.put("GooglePlay Purchases Error ");
				pArgs.put(pResult);
				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
				GooglePlayActivity.this.finish();
		    }
	    }

	    @Override
		public void 	onConsumeFinished(BillingResult billingResult, String purchaseToken) {
			Log.w(TAG,"=====onConsumeFinished ===== code:"+billingResult.getResponseCode()+" DebugMessage:"+billingResult.getDebugMessage());
			// On success the payload is the options object with the consumed token added; on
			// failure the code and debug message are added as well.
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				JSONArray pArgs = new JSONArray();
				JSONObject pResult = mOptions;
				try {
					pResult.putOpt("token",purchaseToken);
				} catch (Exception e) {
					Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
				}
				pArgs.put(0);
				pArgs.put("GooglePlay Comsume Succeed ");
				pArgs.put(pResult);
				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.OK, false);
				GooglePlayActivity.this.finish();
			} else {
				JSONArray pArgs = new JSONArray();
				JSONObject pResult = mOptions;
				try {
					pResult.put("code",  billingResult.getResponseCode());
					pResult.putOpt("DebugMessage",  billingResult.getDebugMessage());
					pResult.putOpt("token",purchaseToken);
				} catch (Exception e) {
					Log.e(TAG,"JSONException ERROR Message:" + e.toString() );
				}
				pArgs.put(1);
				pArgs.put("GooglePlay Comsume Error");
				pArgs.put(pResult);
				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
				GooglePlayActivity.this.finish();
			}
		}
	}
}
