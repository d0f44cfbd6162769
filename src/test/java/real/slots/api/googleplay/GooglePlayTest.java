/*
 * Exercises the GooglePlay feature from the page's side: Buy and Consume go through Host.call and
 * GooglePlayActivity, whose answers are checked as [code, message, data] arrays. Purchase results
 * are pushed straight into BillingManager.onPurchasesUpdated. Where a state has to be staged, a
 * private field is set by reflection, such as the last looked-up SKU or the activity's manager.
 */
package real.slots.api.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import real.slots.Host;
import real.slots.api.googleplay.billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private Host.Page page;

    @Before
    public void launch() throws Exception {
        page = Host.launch(null);
    }

    private GooglePlayActivity call(String method, String options) throws Exception {
        // The arguments always take the form ["cb1", options].
        Host.call(page, "GooglePlay." + method, new JSONArray("[\"cb1\"," + options + "]"));
        return (GooglePlayActivity) Host.openStarted();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * getDeclaredField sees only fields that the target's own class declares, so the field must
     * live in that exact class and not in a superclass.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void buyOfAProductTheStoreLacksAnswersPurchasesError() throws Exception {
        // A lookup that finds no details goes through the ITEM_UNAVAILABLE branch of
        // startPurchase, which the activity turns into a single error answer.
        GooglePlayActivity activity = call("Buy", "{\"sku\":\"coins_100\"}");
        assertEquals(1, page.callbacks.size());
        assertEquals(1, page.last().getInt(0));
        assertEquals("GooglePlay Purchases Error ", page.last().getString(1));
        JSONObject data = page.last().getJSONObject(2);
        assertEquals("coins_100", data.getString("sku"));
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, data.getInt("code"));
        assertEquals("SKU not found: coins_100", data.getString("DebugMessage"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consumeOfATokenNotOwnedAnswersComsumeError() throws Exception {
        // Consuming a token the account does not own comes back as ITEM_NOT_OWNED, with the token
        // echoed in the data.
        GooglePlayActivity activity = call("Consume", "{\"token\":\"t-1\"}");
        assertEquals(1, page.last().getInt(0));
        assertEquals("GooglePlay Comsume Error", page.last().getString(1));
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, page.last().getJSONObject(2).getInt("code"));
        assertEquals("t-1", page.last().getJSONObject(2).getString("token"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchasesAnswerSucceedWithDetailOnlyForTheLookedUpSku() throws Exception {
        // The private field is staged so that only a purchase whose productId equals coins_100
        // gets a detail.
        BillingManager manager = call("Buy", "{\"sku\":\"coins_100\"}").getBillingManager();
        set(manager, "mLastDetails", new SkuDetails("{\"productId\":\"coins_100\"}"));
        Purchase coins = new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"t-1\"}", "sig-1");
        Purchase gems = new Purchase("{\"productId\":\"gems_5\",\"purchaseToken\":\"t-2\"}", "sig-2");

        // Both OK and ITEM_ALREADY_OWNED count as success when purchases come with them.
        for (int code : new int[] {BillingResponseCode.OK, BillingResponseCode.ITEM_ALREADY_OWNED}) {
            page.callbacks.clear();
            manager.onPurchasesUpdated(result(code), Arrays.asList(coins, gems));
            assertEquals(1, page.callbacks.size());
            assertEquals(0, page.last().getInt(0));
            assertEquals("GooglePlay Purchases Succeed ", page.last().getString(1));
            JSONArray purchases = page.last().getJSONObject(2).getJSONArray("purchases");
            assertEquals("t-1", purchases.getJSONObject(0).getString("token"));
            assertEquals("sig-1", purchases.getJSONObject(0).getString("sign"));
            assertEquals(coins.getOriginalJson(), purchases.getJSONObject(0).getString("purchase"));
            assertEquals("{\"productId\":\"coins_100\"}", purchases.getJSONObject(0).getString("detail"));
            assertEquals("t-2", purchases.getJSONObject(1).getString("token"));
            // gems_5 differs from the looked-up productId, so its entry has no detail.
            assertFalse(purchases.getJSONObject(1).has("detail"));
        }
    }

    @Test
    public void alreadyOwnedWithoutPurchasesRequeriesFiveTimesThenAnswersError() throws Exception {
        final GooglePlayActivity activity = call("Buy", "{\"sku\":\"coins_100\"}");
        final int[] queries = {0};
        // This subclass counts the requeries instead of asking the store.
        BillingManager manager = new BillingManager(activity, activity.getUpdateListener()) {
            @Override
            public void queryPurchases() {
                queries[0]++;
            }
        };
        set(activity, "mBillingManager", manager);
        page.callbacks.clear();

        // Each of the first five ALREADY_OWNED answers without purchases triggers a requery and no
        // callback.
        for (int i = 0; i < 5; i++) {
            manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        }
        assertEquals(5, queries[0]);
        assertTrue(page.callbacks.isEmpty());
        // The sixth answer triggers no further query; it is answered as an error that carries the
        // code.
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(5, queries[0]);
        assertEquals("GooglePlay Purchases Error ", page.last().getString(1));
        assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED, page.last().getJSONObject(2).getInt("code"));
    }

    @Test
    public void emptyActionEmptyCallBackIdAndUnknownActionAnswerErrors() throws Exception {
        // The activity is opened directly, so the page it answers is set by hand.
        GooglePlay.g_IWebview = page;
        String[][] cases = {
                {"", "cb1", "GooglePlay Action isNull!"},
                {GooglePlay.ACTION_BUY, "", "GooglePlay CallBackID isNull"},
                {"google_refund", "cb1", "GooglePlay Action[google_refund] Not Register!."},
        };
        Host.assertErrors(page, GooglePlay.INTENT_ACTION, cases);
    }
}
