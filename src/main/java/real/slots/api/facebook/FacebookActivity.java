/*
 * Runs one Facebook login, link or photo share, or Messenger share per launch, driven by the
 * "action", "CallBackID" and "options" extras Facebook puts in its intent. onCreate checks the
 * extras and dispatches; SDK screens report back through onActivityResult, which hands the result
 * to the current action's CallbackManager, whose registered FacebookCallback answers JS. Results
 * reach JS through JSUtil.execCallback on Facebook.g_IWebview as [errorCode, message, data], with
 * 0 for success, 1 for bad input, cancel or login error, and 2 for share errors, after which the
 * activity finishes.
 */
package real.slots.api.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookActivity extends AppCompatActivity {
    private static final int REQUEST_CODE = 1;
    /**
     * Passed to LoginManager.setAuthType before login; the Facebook "rerequest" auth type asks
     * again for permissions the user declined before.
     */
    private static final String AUTH_TYPE = "rerequest";
    /**
     * Static, so AppEventsLogger.activateApp runs once per process, on the first launch of this
     * activity rather than on every request.
     */
    private static boolean beInited = false;
    /**
     * Static and overwritten in each onCreate; onActivityResult reads it to decide which
     * CallbackManager receives the result.
     */
    private static String mFacebookAction = "";
    /**
     * Per instance; the callbacks registered by this instance answer JS with this id.
     */
    private String CallBackID = null;
    private JSONObject mOptions = null;

    //Login
    private CallbackManager mLoginCallbackManager = null;
    private static final String EMAIL = "email";

    //Share
    private CallbackManager mShareCallbackManager = null;
    private ShareDialog mShareDialog = null;

    //MessageShare
    private CallbackManager mMessageCallbackManager = null;
    private MessageDialog mMessageDialog = null;

    /**
     * Width and height in pixels requested from getProfilePictureUri, giving a 200x200 picture
     * link.
     */
    private final static int profilePictureSize = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts StrictMode's thread checks, so the synchronous image download in
        // GetLocalOrNetBitmap, reached from Share and ShareMessage on the main thread, does not
        // trip the network-on-main-thread check.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (!beInited) {
            beInited = true;
            AppEventsLogger.activateApp(getApplication());
        }

        Intent i = getIntent();
        mFacebookAction = i.getStringExtra("action");

        // An empty action is answered with errorCode 1 using the callback id straight from the
        // intent, because CallBackID is only read further down.
        if(mFacebookAction.isEmpty()){
            Log.e("Action Error", "Facebook Action isNull!");
            JSONArray resultArray = new JSONArray();
            resultArray.put(1);               //errorCode
            resultArray.put("Facebook Action isNull!");       //错误描述
            resultArray.put(null);
            JSUtil.execCallback(Facebook.g_IWebview, i.getStringExtra("CallBackID"), resultArray, JSUtil.ERROR, false);
            finish();
            return;
        }

        String jsonStr = null;
        //options获取并解析
        mOptions = null;
        // A missing extra or text that does not parse leaves mOptions null, so Share and
        // ShareMessage fall back to the defaults.
        jsonStr = i.getStringExtra("options");
        Log.w("Facebook Options:", String.valueOf(jsonStr));
        if(jsonStr != null && jsonStr != ""){
            try {
                mOptions = new JSONObject(jsonStr);
            }catch (Exception ex){
                mOptions = null;
            }
        }
        //CallBackID获取
        CallBackID = i.getStringExtra("CallBackID");

        // Facebook puts "" here when JS gave no callback id; the error is then sent with that
        // empty id before finishing.
        if(CallBackID.isEmpty()){
            Log.e("Facebook SDK Error", "Facebook CallBackID isNull Not logined.");
            JSONArray resultArray = new JSONArray();
            resultArray.put(1);               //errorCode
            resultArray.put("Facebook CallBackID isNull");       //错误描述
            resultArray.put(null);
            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
            finish();
            return;
        }

        //执行Facebook动作回调
        if(mFacebookAction.equals(Facebook.ACTION_LOGIN)){
            Login();
        }else if(mFacebookAction.equals(Facebook.ACTION_SHARE)){
            Share();
        }else if(mFacebookAction.equals(Facebook.ACTION_MESSAGE_SHARE)){
            ShareMessage();
        }else{
            // Unknown action names get errorCode 1 and the activity closes.
            Log.e("Action Error", "Facebook Action["+mFacebookAction+"] Not Register!.");

            JSONArray resultArray = new JSONArray();
            resultArray.put(1);               //errorCode
            resultArray.put("Facebook Action["+mFacebookAction+"] Not Register!.");       //错误描述
            resultArray.put(null);
            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
            finish();
            return;
        }
    }

    /**
     * Creates the login CallbackManager and registers the result callback on the shared
     * LoginManager once per instance; Login calls it before starting the SDK login so the callback
     * exists when onActivityResult forwards the result.
     */
    protected void InitLogin(){
        if(mLoginCallbackManager != null){
            return;
        }
        mLoginCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mLoginCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The fresh access token supplies the values sent to JS as openkey and
                        // openid.
                        String token = loginResult.getAccessToken().getToken();
                        String userID = loginResult.getAccessToken().getUserId();

                        // The current profile may not be loaded yet; then nickname stays "guest"
                        // and headimgurl is left out.
                        Profile profile = Profile.getCurrentProfile();
                        String userName = "guest";
                        String photoUri = "";
                        if(profile != null) {
                            userName = profile.getName();
                            Uri uri = profile.getProfilePictureUri(profilePictureSize, profilePictureSize);
                            if (uri != null) {
                                photoUri = uri.toString();
                            }
                        }

                        Log.e("success login", userID);

                        //成功结果
                        JSONArray resultArray = new JSONArray();
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("openid", userID);                    //通用名称
                            ret.put("nickname", userName);
                            ret.put("openkey", token);
                            if(photoUri != ""){
                                ret.put("headimgurl", photoUri);
                            }
                        }catch (Exception ex){
                            // A JSON failure is only logged; the success callback still runs with
                            // the fields already put.
                            Log.e("JSONException", "ERROR Message:" + ex.toString());
                        }

                        resultArray.put(0);               //errorCode
                        resultArray.put("Facebook Login Succeed!");
                        resultArray.put(ret);
                        JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.OK, false);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Log.e("cancel", "onCancel");
                        // User cancel and SDK error both answer errorCode 1; only the message
                        // differs.
                        JSONArray resultArray = new JSONArray();
                        resultArray.put(1);               //errorCode
                        resultArray.put("Facebook Login Canceled by user!");       //错误描述
                        resultArray.put(null);
                        JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("error", exception.toString());
                        JSONArray resultArray = new JSONArray();
                        resultArray.put(1);               //errorCode
                        resultArray.put("Facebook Login Error:" + exception.toString());      //错误描述
                        resultArray.put(null);
                        JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                        finish();
                    }
                });
    }

    /**
     * A cached, unexpired access token is answered at once without any Facebook screen; otherwise
     * the SDK login runs and the answer arrives later through the callback from InitLogin.
     */
    protected void Login(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        //缓存检查
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn) {
            // Granted permissions are only logged, not checked against email or public_profile.
            Set<String> permissions = accessToken.getPermissions();
            for (String permission:permissions){
                Log.i("Permissions:",permission);
            }

            String token = accessToken.getToken();
            String userID = accessToken.getUserId();
            Profile profile = Profile.getCurrentProfile();

            String userName = "guest";
            // Starts null here, unlike "" in the onSuccess callback, hence the null check before
            // adding headimgurl.
            String photoUri = null;
            if(profile != null) {
               userName = profile.getName();
               Uri uri = profile.getProfilePictureUri(profilePictureSize, profilePictureSize);
               if (uri != null) {
                photoUri = uri.toString();
               }
            }

            Log.e("cache login", userID);

            //成功结果
            JSONArray resultArray = new JSONArray();
            JSONObject ret = new JSONObject();
            try {
                ret.put("openid", userID);                    //通用名称
                ret.put("nickname", userName);
                ret.put("openkey", token);
                if(photoUri != null && !photoUri.equals("")) {
                    ret.put("headimgurl", photoUri);
                }
            }catch (Exception ex){
                Log.e("JSONException", "ERROR Message:" + ex.toString());
            }

            resultArray.put(0);               //errorCode
            resultArray.put("Facebook Cache Login Succeed!");
            resultArray.put(ret);
            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.OK, false);
            finish();
        }else{
            //SDK登录
            InitLogin();
            // Asks for the email and public_profile read permissions; the activity stays open
            // until the login screen returns through onActivityResult.
            LoginManager.getInstance().setAuthType(AUTH_TYPE);
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList(EMAIL, "public_profile"));
        }
    }

    /**
     * Builds the share CallbackManager and ShareDialog once per instance; the dialog is bound to
     * this activity and its callback maps success to 0, cancel to 1 and error to 2.
     */
    protected void InitShare(){
        if(mShareCallbackManager == null){
            mShareCallbackManager = CallbackManager.Factory.create();
        }

        if(mShareDialog == null){
            mShareDialog = new ShareDialog(this);

            mShareDialog.registerCallback(
                    mShareCallbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.e("Facebook Share", "Success!");
                            //成功结果
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(0);               //errorCode
                            resultArray.put("Facebook Share Succeed!");
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.OK, false);
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("Facebook Share", "Canceled");
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(1);               //errorCode
                            resultArray.put("Facebook Share Canceled by user!");       //错误描述
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                            finish();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e("Facebook Share", String.format("Error: %s", error.toString()));
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(2);               //errorCode
                            resultArray.put("Facebook Share Error:" + error.toString());       //错误描述
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                            finish();
                        }
                    });
        }
    }

    /**
     * Options override the default title, summary and url, and img_data takes precedence over
     * img_url. With no usable image a link is shared (title as hashtag, summary as quote, url as
     * content), otherwise a one-photo post with the title as hashtag; if the dialog cannot show
     * that content type, errorCode 2 is sent.
     */
    protected void Share(){
        InitShare();

        String title = Facebook.DEFAULT_SHARE_TITLE;
        String summary = Facebook.DEFAULT_SHARE_SUMMARY;
        String url = Facebook.DEFAULT_SHARE_URL;
        String imgUrl = "";
        String imgData = "";
        try {
            if(mOptions != null && mOptions.has("title")){
                title = mOptions.getString("title");
            }
            if(mOptions != null && mOptions.has("url")){
                url = mOptions.getString("url");
            }
            if(mOptions != null && mOptions.has("summary")){
                summary = mOptions.getString("summary");
            }
            if(mOptions != null && mOptions.has("img_url")){
                imgUrl = mOptions.getString("img_url");
            }else{
                imgUrl = "";
            }
            if(mOptions != null && mOptions.has("img_data")){
                imgData = mOptions.getString("img_data");
            }else{
                imgData = "";
            }
        }catch (Exception ex){
            // Any exception while reading options is reported as errorCode 1 with the exception's
            // message.
            ex.printStackTrace();
            JSONArray resultArray = new JSONArray();
            resultArray.put(1);               //errorCode
            resultArray.put("Share JSON Falied:" + ex.getMessage());       //错误描述
            resultArray.put(null);
            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
            finish();
        }

        Bitmap Image = null;
        // Example: options carrying both img_data "data:image/png;base64,<payload>" and img_url
        // decode the data URI and never fetch the URL.
        if(!imgData.equals("")){
            Image = Facebook.ConverterBase64Image(imgData);
        }else if(!imgUrl.equals("")) {
            // Blocking download on this thread, allowed by the StrictMode policy set in onCreate.
            Image = Facebook.GetLocalOrNetBitmap(imgUrl);
        }

        // Null when no image was given or when decoding or downloading failed, so a bad image
        // turns into a link share.
        if(Image == null){
            // The shared link is DEFAULT_SHARE_URL when the options carry no "url".
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(title).build())
                        .setQuote(summary)
                        .setContentUrl(Uri.parse(url))
                        .build();
                mShareDialog.show(linkContent);
            }else{
                JSONArray resultArray = new JSONArray();
                resultArray.put(2);               //errorCode
                resultArray.put("Facebook Share Error:ShareDialog cannot show this content");       //错误描述
                resultArray.put(null);
                JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                finish();
            }
        }else{
            // The photo post carries only the bitmap and the hashtag; summary and url are not used
            // here.
            SharePhoto photo = new SharePhoto.Builder().setBitmap(Image).build();
            List<SharePhoto> photoList = new ArrayList<>();
            photoList.add(photo);

            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(title).build())
                        .setPhotos(photoList)
                        .build();
                mShareDialog.show(content);
            }else{
                JSONArray resultArray = new JSONArray();
                resultArray.put(2);               //errorCode
                resultArray.put("Facebook Share Error:ShareDialog cannot show this content");       //错误描述
                resultArray.put(null);
                JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                finish();
            }
        }
    }


    /**
     * Same once-per-instance setup as InitShare, but for MessageDialog with its own
     * CallbackManager and the same 0, 1 and 2 codes.
     */
    protected void InitMessageShare(){
        if(mMessageCallbackManager == null){
            mMessageCallbackManager = CallbackManager.Factory.create();
        }

        if(mMessageDialog == null){
            mMessageDialog = new MessageDialog(this);

            mMessageDialog.registerCallback(
                    mMessageCallbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.e("Facebook Message Share", "Success!");
                            //成功结果
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(0);               //errorCode
                            resultArray.put("Facebook Message Share Succeed!");
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.OK, false);
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("Facebook Message Share", "Canceled");
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(1);               //errorCode
                            resultArray.put("Facebook Message Share Canceled by user!");       //错误描述
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                            finish();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e("Facebook Message Share", String.format("Error: %s", error.toString()));
                            JSONArray resultArray = new JSONArray();
                            resultArray.put(2);               //errorCode
                            resultArray.put("Facebook Message Share Error:" + error.toString());       //错误描述
                            resultArray.put(null);
                            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                            finish();
                        }
                    });
        }
    }

    /**
     * Same option reading, image choice and content building as Share, sent through MessageDialog;
     * only the dialog, its canShow check and the message texts differ.
     */
    protected void ShareMessage(){
        InitMessageShare();

        String title = Facebook.DEFAULT_SHARE_TITLE;
        String summary = Facebook.DEFAULT_SHARE_SUMMARY;
        String url = Facebook.DEFAULT_SHARE_URL;
        String imgUrl = "";
        String imgData = "";
        try {
            if(mOptions != null && mOptions.has("title")){
                title = mOptions.getString("title");
            }
            if(mOptions != null && mOptions.has("url")){
                url = mOptions.getString("url");
            }
            if(mOptions != null && mOptions.has("summary")){
                summary = mOptions.getString("summary");
            }
            if(mOptions != null && mOptions.has("img_url")){
                imgUrl = mOptions.getString("img_url");
            }else{
                imgUrl = "";
            }
            if(mOptions != null && mOptions.has("img_data")){
                imgData = mOptions.getString("img_data");
            }else{
                imgData = "";
            }
        }catch (Exception ex){
            ex.printStackTrace();
            JSONArray resultArray = new JSONArray();
            resultArray.put(1);               //errorCode
            resultArray.put("Message Share JSON Falied:" + ex.getMessage());       //错误描述
            resultArray.put(null);
            JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
            finish();
        }

        Bitmap Image = null;
        if(!imgData.equals("")){
            Image = Facebook.ConverterBase64Image(imgData);
        }else if(!imgUrl.equals("")) {
            Image = Facebook.GetLocalOrNetBitmap(imgUrl);
        }

        if(Image == null){
            if (MessageDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(title).build())
                        .setQuote(summary)
                        .setContentUrl(Uri.parse(url))
                        .build();
                mMessageDialog.show(linkContent);
            }else{
                JSONArray resultArray = new JSONArray();
                resultArray.put(2);               //errorCode
                resultArray.put("Facebook Message Share Error:MessageDialog cannot show this content");       //错误描述
                resultArray.put(null);
                JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                finish();
            }
        }else{
            SharePhoto photo = new SharePhoto.Builder().setBitmap(Image).build();
            List<SharePhoto> photoList = new ArrayList<>();
            photoList.add(photo);

            if (MessageDialog.canShow(SharePhotoContent.class)) {
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag(title).build())
                        .setPhotos(photoList)
                        .build();
                mMessageDialog.show(content);
            }else{
                JSONArray resultArray = new JSONArray();
                resultArray.put(2);               //errorCode
                resultArray.put("Facebook Message Share Error:MessageDialog cannot show this content");       //错误描述
                resultArray.put(null);
                JSUtil.execCallback(Facebook.g_IWebview, CallBackID, resultArray, JSUtil.ERROR, false);
                finish();
            }
        }
    }

    /**
     * Routes by the static mFacebookAction; each manager is non-null only if the matching Init
     * method ran in this instance, otherwise the result is not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mFacebookAction.equals(Facebook.ACTION_LOGIN)){
            if(mLoginCallbackManager != null){
                mLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }else if(mFacebookAction.equals(Facebook.ACTION_SHARE)){
            if(mShareCallbackManager != null){
                mShareCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }else if(mFacebookAction.equals(Facebook.ACTION_MESSAGE_SHARE)){
            if(mMessageCallbackManager != null){
                mMessageCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
