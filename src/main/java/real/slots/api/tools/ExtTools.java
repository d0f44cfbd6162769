package real.slots.api.tools;

import android.content.Intent;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge feature for the web page's tools. Each method starts ToolsActivity, which reports back
 * through the stored webview.
 */
public class ExtTools extends StandardFeature {
	public static final String INTENT_ACTION = "tools_action";

	/**
	 * Shared with ToolsActivity so it can deliver callbacks; each call overwrites it.
	 */
	public static IWebview g_IWebview = null;

	/**
	 * Argument 0 is the callback id, argument 1 an optional options object.
	 */
	public void RequestBasePermission(final IWebview pWebview, final JSONArray pArgsJson) {
		Log.e("ExtTools","===RequestBasePermission=================");
		String callBackID = pArgsJson.optString(0);
		JSONObject optionObj = pArgsJson.optJSONObject(1);

		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra("action", "RequestBasePermission");
		intent.putExtra("CallBackID", callBackID);
		if (optionObj != null)
			intent.putExtra("options", optionObj.toString());
		g_IWebview = pWebview;
		pWebview.getActivity().startActivity(intent);
	}
}
