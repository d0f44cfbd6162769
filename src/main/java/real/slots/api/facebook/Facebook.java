/*
 * Bridges page JavaScript to the Facebook SDK. Login, Share and ShareMessage each put the action
 * name, the JS callback id (argument 0) and the options object (argument 1, as a JSON string) into
 * a "facebook_action" intent, store the calling webview in g_IWebview and start the activity for
 * that action, which later answers JS through that webview. Logout and getTargetUrl answer at once
 * with a wrapped value, and the static bitmap helpers turn share images into Bitmaps for
 * FacebookActivity.
 */
package real.slots.api.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.facebook.login.LoginManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.util.JSUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import real.lucky.slots.R;

/**
 * 接口名自定义,用于js调用
 */
public class Facebook extends StandardFeature {
    /**
     * FacebookActivity compares the "action" extra against these names to pick its flow, so both
     * sides must change together.
     */
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_MESSAGE_SHARE = "message_share";
    /**
     * Read from string resources when the class loads; used when the options lack "title",
     * "summary" or "url".
     */
    public static String DEFAULT_SHARE_TITLE = AndroidResources.getString(R.string.default_share_title);
    public static String DEFAULT_SHARE_SUMMARY = AndroidResources.getString(R.string.default_share_summary);
    public static String DEFAULT_SHARE_URL = AndroidResources.getString(R.string.default_share_url);

    /**
     * Static so FacebookActivity, which has no webview, can answer JS; each Login, Share or
     * ShareMessage call overwrites it.
     */
    public static IWebview g_IWebview = null;
    public static String applinkTargetUrl = "";
    /**
     * 获取启动Uri
     */
    public String getTargetUrl(IWebview webview, JSONArray array) {
        Log.e("Facebook", "===getTargetUrl=================");
        // Returned to JS at once; MainEntry sets it from the intent that opened the app.
        return JSUtil.wrapJsVar(applinkTargetUrl);
    }

    /**
     * 执行Facebook登录
     */
    public void Login(IWebview webview, JSONArray array) {
        Log.e("Facebook", "===login=================");
        // optString gives "" when argument 0 is missing, which FacebookActivity reports as an
        // empty callback id; a non-object argument 1 leaves the options extra unset.
        String callback = array.optString(0);
        JSONObject options = array.optJSONObject(1);

        Intent intent = new Intent("facebook_action");
        intent.putExtra("action", ACTION_LOGIN);
        intent.putExtra("CallBackID", callback);
        if(options != null){
            intent.putExtra("options", options.toString());
        }
        g_IWebview = webview;
        webview.getActivity().startActivity(intent);
    }

    /**
     * Facebook注销
     */
    public String Logout(IWebview webview, JSONArray array) {
        Log.e("Facebook", "===logout=================");
        // Runs synchronously and returns {"result":0,...}, 0 being the success code also used as
        // errorCode.
        LoginManager.getInstance().logOut();

        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put("result", 0);
            ret.putOpt("msg", "Facebook logout succeed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar(ret);
    }

    public void Share(IWebview webview, JSONArray array) {
        Log.e("Facebook", "===Share=================");
        String callback = array.optString(0);
        JSONObject options = array.optJSONObject(1);

        Intent intent = new Intent("facebook_action");
        intent.putExtra("action", ACTION_SHARE);
        intent.putExtra("CallBackID", callback);
        if(options != null){
            intent.putExtra("options", options.toString());
        }
        g_IWebview = webview;
        webview.getActivity().startActivity(intent);
    }

    public void ShareMessage(IWebview webview, JSONArray array) {
        Log.e("Facebook", "===ShareMessage=================");
        String callback = array.optString(0);
        JSONObject options = array.optJSONObject(1);

        Intent intent = new Intent("facebook_action");
        intent.putExtra("action", ACTION_MESSAGE_SHARE);
        intent.putExtra("CallBackID", callback);
        if(options != null){
            intent.putExtra("options", options.toString());
        }
        g_IWebview = webview;
        webview.getActivity().startActivity(intent);
    }


    public static Bitmap ConverterBase64Image(String base64Src){
        // Expects "data:image/png;base64,<payload>": element 1 after splitting on commas is the
        // payload, and input without a comma makes that lookup throw.
        String[] base64Arr = base64Src.split(",");
        // the data-URI prefix is not checked; the payload is always decoded
        byte[] bytes = Base64.decode(base64Arr[1], Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, which the caller treats as
        // no image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Any scheme java.net.URL opens works, such as http, https or file; the body is read into
     * memory on the calling thread, and an IOException or undecodable data yields null.
     */
    public static Bitmap GetLocalOrNetBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new URL(url).openStream(), 1024);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 1024);
            copy(in, out);
            out.flush();
            byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    /**
     * Reads at most 1024 bytes at a time until read returns -1, e.g. a 2500-byte body can arrive
     * as 1024, 1024 and 452.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[1024];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

}
