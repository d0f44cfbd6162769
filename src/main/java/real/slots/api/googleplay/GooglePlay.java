/*
 * Lets web code call three native operations: a purchase, a consume and a Google sign-in. Each
 * method takes the callback ID from argument 0 and an optional options object from argument 1, and
 * packs them into an Intent with an "action" tag. It stores the calling webview in a shared static
 * field, then starts the activity that answers that intent. Buy and Consume share one intent
 * action and differ only by the tag, while SignIn uses its own intent action. The started activity
 * later reports its result through that stored webview, using the same callback ID.
 */
package real.slots.api.googleplay;

import android.content.Intent;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlay extends StandardFeature {
	public static final String ACTION_BUY = "google_buy";
	public static final String ACTION_CONSUME  = "google_consume";
	public static final String ACTION_SIGNIN  = "google_signin";
	
	/**
	 * Shared with the activities, which send every result callback to this webview; each call
	 * overwrites it, so results go to the webview of the latest call.
	 */
	public static IWebview g_IWebview = null;

	public static final String INTENT_SIGNIN_ACTION = "googleplay_signin";
	public static final String INTENT_ACTION = "googleplay_action";
	
	/**
	 * The options object is passed as its JSON text, and the activity parses it again; the extra
	 * is left out when argument 1 is missing or not an object.
	 */
	public void Buy(final IWebview pWebview, final JSONArray pArgsJson) {
		Log.e("GooglePlay","===Buy=================");
		String callBackID = pArgsJson.optString(0);
		JSONObject optionObj = pArgsJson.optJSONObject(1);

		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("action", ACTION_BUY);
		intent.putExtra("CallBackID", callBackID);
		if (optionObj != null)
			intent.putExtra("options", optionObj.toString());
		// Set before the activity starts so that its first callback, including an early error,
		// already has a webview to target.
		g_IWebview = pWebview;
		pWebview.getActivity().startActivity(intent);	
	}
	public void Consume(final IWebview pWebview, final JSONArray pArgsJson) {
		Log.e("GooglePlay","===Consume=================");
		String callBackID = pArgsJson.optString(0);
		JSONObject optionObj = pArgsJson.optJSONObject(1);

		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("action", ACTION_CONSUME);
		intent.putExtra("CallBackID", callBackID);
		if (optionObj != null)
			intent.putExtra("options", optionObj.toString());
		g_IWebview = pWebview;
		pWebview.getActivity().startActivity(intent);
	}
	/**
	 * Uses INTENT_SIGNIN_ACTION rather than INTENT_ACTION, so the sign-in activity receives it
	 * instead of the billing activity.
	 */
	public void SignIn(final IWebview pWebview, final JSONArray pArgsJson) {
		Log.e("GooglePlay","===SignIn=================");
		String callBackID = pArgsJson.optString(0);
		JSONObject optionObj = pArgsJson.optJSONObject(1);

		Intent intent = new Intent(INTENT_SIGNIN_ACTION);
		intent.putExtra("action", ACTION_SIGNIN);
		intent.putExtra("CallBackID", callBackID);
		if (optionObj != null)
			intent.putExtra("options", optionObj.toString());
		g_IWebview = pWebview;
		pWebview.getActivity().startActivity(intent);
	}
}
