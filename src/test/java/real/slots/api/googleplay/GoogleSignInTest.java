/*
 * Covers Google sign-in end to end: the feature call opens an activity, that activity starts
 * Google's sign-in screen for result with request code 10000, and the test answers with an account
 * it builds itself. The answers are checked for the account's fields, for the fallbacks used when
 * fields are missing, and for the failure and empty-callback errors. Each test first signs the
 * Google client out so that no stored account skips the screen.
 */
package real.slots.api.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import real.slots.Host;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private Host.Page page;

    @Before
    public void launch() throws Exception {
        page = Host.launch(null);
        GoogleSignIn.getClient(Host.app(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    /** An account as Google's sign-in screen hands it across processes. */
    public static GoogleSignInAccount account(String id, String idToken, String email, String name, Uri photo) {
        // The account is written field by field as a safe parcel and read back through CREATOR,
        // the same path an account takes when it comes from the sign-in screen.
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, id, false);
        SafeParcelWriter.writeString(parcel, 3, idToken, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeString(parcel, 5, name, false);
        SafeParcelWriter.writeParcelable(parcel, 6, photo, 0, false);
        // Long.MAX_VALUE / 1000 is the largest value that still fits in a long after multiplying
        // by 1000, so the expiry stays far in the future without overflowing.
        SafeParcelWriter.writeLong(parcel, 8, Long.MAX_VALUE / 1000);
        SafeParcelWriter.writeString(parcel, 9, id, false);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // The position is rewound so that CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        return GoogleSignInAccount.CREATOR.createFromParcel(parcel);
    }

    private Activity signIn() throws Exception {
        Host.call(page, "GooglePlay.SignIn", new JSONArray("[\"cb1\"]"));
        return Host.openStarted();
    }

    /** Google's sign-in screen answers the activity's request. */
    private void answer(Activity activity, int resultCode, GoogleSignInAccount account) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The activity must have used request code 10000, and no answer may reach the page before
        // the screen replies.
        assertEquals(10000, screen.requestCode);
        assertEquals(SignInHubActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertTrue(page.callbacks.isEmpty());
        // The account travels back in the "googleSignInAccount" extra; a null account sends no
        // data at all.
        shadowOf(activity).receiveResult(screen.intent, resultCode,
                account == null ? null : new Intent().putExtra("googleSignInAccount", account));
    }

    @Test
    public void signInOpensGooglesScreenAndAnswersItsAccount() throws Exception {
        Activity activity = signIn();
        answer(activity, Activity.RESULT_OK, account("42", "id-token", "ann@example.com", "Ann Lee", Uri.parse("https://example.com/ann.png")));
        assertEquals(0, page.last().getInt(0));
        assertEquals("Google SignIn Succeed!", page.last().getString(1));
        JSONObject user = page.last().getJSONObject(2);
        assertEquals("42", user.getString("openid"));
        assertEquals("id-token", user.getString("openkey"));
        assertEquals("Ann Lee", user.getString("nickname"));
        assertEquals("https://example.com/ann.png", user.getString("headimgurl"));
        assertEquals("ann@example.com", user.getString("email"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountWithoutTokenNamePhotoOrEmailGetsTheFallbacks() throws Exception {
        // Missing values fall back to an empty openkey, the nickname "Guest" and an empty
        // headimgurl, and the email key is left out.
        answer(signIn(), Activity.RESULT_OK, account("42", null, null, null, null));
        assertEquals("{\"openid\":\"42\",\"openkey\":\"\",\"nickname\":\"Guest\",\"headimgurl\":\"\"}",
                page.last().getJSONObject(2).toString());
    }

    @Test
    public void failedOrCancelledSignInAnswersErrorAndFinishes() throws Exception {
        Activity activity = signIn();
        // A cancel with no data fails inside the SDK and is answered as code 1 with its status
        // message.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(1, page.last().getInt(0));
        assertTrue(page.last().getString(1).startsWith("SDK Error signInResult:Failed:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCallBackIdAnswersErrorWithoutTheScreen() throws Exception {
        GooglePlay.g_IWebview = page;
        // An empty CallBackID is rejected before the sign-in screen is started, so no activity
        // follows.
        Activity activity = Host.open(new Intent(GooglePlay.INTENT_SIGNIN_ACTION).putExtra("CallBackID", ""));
        assertEquals("[1,\"GooglePlay SignIn CallBackID isNull\",null]", page.last().toString());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
