/*
 * Signs the user in with a Google account that requests email, and returns the profile to the
 * webview through the callback ID taken from the launching intent. onCreate builds the sign-in
 * client, parses the options and checks the callback ID. onStart first uses the account already
 * cached on this instance, or else the last account that signed in. If there is none, it opens the
 * Google sign-in screen, and the result comes back through onActivityResult to handleSignInResult.
 * Both paths build the same payload: openid, openkey, nickname and headimgurl are always present,
 * and email is added only when it is known. The activity closes after a result is sent.
 */
package real.slots.api.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleSignInActivity extends AppCompatActivity {

	private String CallBackID = null;
	private JSONObject mOptions = null;
	private GoogleSignInOptions mGSOptions = null;
	private GoogleSignInClient mGoogleSignInClient = null;
	private GoogleSignInAccount  mAccount = null;
	private static boolean _bInited = false;
	/**
	 * Request code checked in onActivityResult, so only the result of the launch made here is
	 * handled.
	 */
	private static final int RC_SIGN_IN = 10000;
	public static final String TAG = "=GoogleSignIn=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the client is per instance, so every new activity needs its own
		if(!_bInited || mGoogleSignInClient == null){
			_bInited  = true;

			mGSOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();
			mGoogleSignInClient = GoogleSignIn.getClient(this,mGSOptions);

		}

		Intent intent = getIntent();

		// As in the billing activity, the options end up null when they are missing or not valid
		// JSON; the sign-in payload does not use them.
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
			Log.e(TAG,"SDK Error CallBackID isNull ");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("GooglePlay SignIn CallBackID isNull");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
			finish();
			return;
		}
	}

	/**
	 * Opens the sign-in screen for a result; handling continues in onActivityResult.
	 */
	public void Login() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * getResult throws ApiException when sign-in failed, and that is reported as an error with the
	 * exception text. A null account or a null ID is reported as an error too, with no payload.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		String openid;
		String openkey;
		String nickname ;
		String headimgurl;
		String email;
		try{
			mAccount = completedTask.getResult(ApiException.class);
			if(mAccount == null){
				Log.e(TAG,"SDK Error handleSignInResult isNull ");
				JSONArray pArgs = new JSONArray();
				pArgs.put(1);
				pArgs.put("SDK Error handleSignInResult  getResult isNull");
				pArgs.put(null);
				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
				return;
			}
			openid = mAccount.getId();
			if(openid == null) {
				Log.e(TAG,"SDK Error handleSignInResult Openid isNull ");
				JSONArray pArgs = new JSONArray();
				pArgs.put(1);
				pArgs.put("SDK Error handleSignInResult  Openid isNull");
				pArgs.put(null);
				JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
				return;
			}
			// Falls back to the server auth code when there is no ID token; if both are null, the
			// payload carries an empty openkey.
			openkey =  mAccount.getIdToken();
			if(openkey == null) {
				openkey =  mAccount.getServerAuthCode();
			}
			nickname = mAccount.getDisplayName();
			// The photo URL becomes an empty string when there is none, so the null check below
			// never adds a second default.
			headimgurl = (mAccount.getPhotoUrl()!= null)?mAccount.getPhotoUrl().toString():"";
			email = mAccount.getEmail();

			JSONArray pArgs = new JSONArray();
			JSONObject pResult = new JSONObject();
			try {
				pResult.put("openid", openid);
				if(openkey == null)
				pResult.put("openkey", "");
				else
					pResult.put("openkey", openkey);

				// A missing display name is sent as "Guest" instead of being left out.
				if(nickname == null)
					pResult.put("nickname",   "Guest");
				else
					pResult.put("nickname",   nickname);

				if(headimgurl == null)
					pResult.put("headimgurl", "");
				else
					pResult.put("headimgurl", headimgurl);
				if(email != null)
					pResult.put("email", email);
			} catch (Exception e) {
				Log.e("JSONException","ERROR Message:" + e.toString() );
			}
			pArgs.put(0);
			pArgs.put("Google SignIn Succeed!");
			pArgs.put(pResult);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.OK, false);
			return;

		} catch (ApiException e) {
		    // The ApiException status code indicates the detailed failure reason.
			Log.e(TAG,"SDK Error signInResult:Failed:"+e.toString());
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("SDK Error signInResult:Failed:"+e.toString());
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
			// The activity closes after any sign-in result, whether it succeeded or failed.
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The account cached on this instance comes first; the last signed-in account on the
		// device is the fallback.
		if(mAccount == null)
			mAccount = GoogleSignIn.getLastSignedInAccount(this);

		// With no account at all, the activity opens the sign-in screen and sends no callback
		// here; the result of that screen sends it.
		if(mAccount == null){
			Log.e(TAG,"SDK Error getLastSignedInAccount isNull ");
			Login();
			return;
		}

		String openid = mAccount.getId();
		if(openid == null) {
			Log.e(TAG,"SDK Error getLastSignedInAccount Openid isNull ");
			JSONArray pArgs = new JSONArray();
			pArgs.put(1);
			pArgs.put("SDK Error getLastSignedInAccount  Openid isNull");
			pArgs.put(null);
			JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.ERROR, false);
			return;
		}
		String openkey =  mAccount.getIdToken();
		if(openkey == null) {
			openkey =  mAccount.getServerAuthCode();
		}


		String nickname = mAccount.getDisplayName();
		String headimgurl = (mAccount.getPhotoUrl()!= null)?mAccount.getPhotoUrl().toString():"";
		String email = mAccount.getEmail();

		JSONArray pArgs = new JSONArray();
		JSONObject pResult = new JSONObject();
		try {
			pResult.put("openid", openid);
			if(openkey == null)
				pResult.put("openkey", "");
			else
				pResult.put("openkey", openkey);

			if(nickname == null)
				pResult.put("nickname",   "Guest");
			else
				pResult.put("nickname",   nickname);

			if(headimgurl == null)
				pResult.put("headimgurl", "");
			else
				pResult.put("headimgurl", headimgurl);
			if(email != null)
				pResult.put("email", email);
		} catch (Exception e) {
			Log.e("JSONException","ERROR Message:" + e.toString() );
		}
		pArgs.put(0);
		pArgs.put("Google SignIn Succeed!");
		pArgs.put(pResult);
		JSUtil.execCallback(GooglePlay.g_IWebview, CallBackID, pArgs, JSUtil.OK, false);
		// A known account is reported right away without showing any sign-in screen, and then the
		// activity closes.
		finish();
	}
}
