/*
 * Drives the Facebook feature the way the page does: Host.call invokes a feature method,
 * Host.openStarted opens the activity that call started, and the SDK's screens are answered
 * through Robolectric's activity-result shadows. Every test starts with a freshly launched app and
 * no token or profile, so login and share take the signed-out path unless signIn is called first.
 * Answers are read from page.last() as [code, message, data] arrays; in these assertions 0 means
 * success, 1 a cancel or a rejected request, and 2 a dialog that cannot show the content.
 */
package real.slots.api.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;

import io.dcloud.common.util.JSUtil;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import real.slots.Host;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * A PNG data URI passed as img_data so that Share builds photo content instead of a link.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * Replaced by each launch, so callbacks never carry over between tests.
     */
    private Host.Page page;

    @Before
    public void launch() throws Exception {
        page = Host.launch(null);
        // The SDK keeps the token and profile process-wide, so they are cleared to stop one test's
        // sign-in from leaking into the next.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Returns the activity that the feature method started, or null when it started none.
     */
    private Activity call(String method, String args) throws Exception {
        Host.call(page, "Facebook." + method, new JSONArray(args));
        return Host.openStarted();
    }

    private static void signIn() {
        // A token with the string "tok" for user id "42"; the remaining fields are left null.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "0000000000000000", "42", null, null, null, null, null, null, null));
        // The profile supplies the nickname that the cached login answer reports.
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null, null));
    }

    @Test
    public void getTargetUrlAnswersTheAppLinkThatOpenedTheApp() throws Exception {
        // The app link data travels as the "al_applink_data" bundle extra, with target_url inside
        // it.
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.com/bonus");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/bonus")).putExtra("al_applink_data", appLink);
        Object linked = Host.call(Host.launch(link), "Facebook.getTargetUrl", new JSONArray());
        // The method returns a JSON-quoted string, so it is wrapped in brackets to parse it back;
        // a launch without a link yields the quoted empty string.
        assertEquals("https://example.com/bonus", new JSONArray("[" + linked + "]").getString(0));
        assertEquals("\"\"", Host.call(Host.launch(null), "Facebook.getTargetUrl", new JSONArray()));
    }

    @Test
    public void loginWithACachedTokenAnswersAtOnce() throws Exception {
        signIn();
        // With a cached token the login answers before any SDK screen opens.
        Activity activity = call("Login", "[\"cb1\"]");
        assertEquals(0, page.last().getInt(0));
        assertEquals("Facebook Cache Login Succeed!", page.last().getString(1));
        JSONObject user = page.last().getJSONObject(2);
        assertEquals("42", user.getString("openid"));
        assertEquals("Ann Lee", user.getString("nickname"));
        assertEquals("tok", user.getString("openkey"));
        // The picture URL is built from the user id, here "42".
        assertTrue(user.getString("headimgurl").contains("42/picture"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithoutTokenOpensTheSdkScreenAndAnswersItsCancel() throws Exception {
        Activity activity = call("Login", "[\"cb1\"]");
        // Without a token the activity starts the SDK's screen for a result, and nothing is
        // answered until that screen returns.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.facebook.FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertTrue(page.callbacks.isEmpty());
        // A cancel without data becomes code 1 with null data, reported with the ERROR status.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[1,\"Facebook Login Canceled by user!\",null]", page.last().toString());
        assertEquals(JSUtil.ERROR, (int) page.statuses.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutForgetsTheTokenAndAnswersAtOnce() throws Exception {
        signIn();
        assertEquals("{\"result\":0,\"msg\":\"Facebook logout succeed\"}", Host.call(page, "Facebook.Logout", new JSONArray()));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** The dialog's arguments as the share screen receives them. */
    private static Bundle dialog(ShadowActivity.IntentForResult screen, String action) {
        // The dialog's action and params sit in the protocol method args bundle of the started
        // intent.
        Bundle args = screen.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals(action, args.getString("action"));
        return args.getBundle("params");
    }

    @Test
    public void shareSendsALinkWithTheOptionsOrTheDefaultsAndAnswersTheScreen() throws Exception {
        // The options map title to hashtag, summary to quote and url to link.
        Activity activity = call("Share", "[\"cb1\",{\"title\":\"#win\",\"summary\":\"Big win\",\"url\":\"https://example.com\"}]");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Bundle link = dialog(screen, "feed");
        assertEquals("#win", link.getString("hashtag"));
        assertEquals("Big win", link.getString("quote"));
        assertEquals("https://example.com", link.getString("link"));
        // A protocol result with an empty bundle and no error stands for a completed share.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(screen.intent, new Bundle(), null));
        assertEquals("[0,\"Facebook Share Succeed!\",null]", page.last().toString());
        assertTrue(activity.isFinishing());

        // With no options the share falls back to the fixed hashtag, the default_share_summary
        // string and the app's Play store link.
        activity = call("Share", "[\"cb2\"]");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        link = dialog(screen, "feed");
        assertEquals("#RealLuckySlots", link.getString("hashtag"));
        assertEquals(Host.app().getString(real.lucky.slots.R.string.default_share_summary), link.getString("quote"));
        assertEquals("https://play.google.com/store/apps/details?id=real.lucky.slots", link.getString("link"));
        // A result carrying a cancel exception is answered as code 1.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(screen.intent, null, new FacebookOperationCanceledException()));
        assertEquals("[1,\"Facebook Share Canceled by user!\",null]", page.last().toString());
    }

    @Test
    public void shareOfImgDataSendsAPhotoWhenSignedInAndElseAnswersThatTheDialogCannot() throws Exception {
        String args = "[\"cb1\",{\"title\":\"#win\",\"img_data\":\"" + PNG + "\",\"url\":\"https://example.com\"}]";
        // Signed out, photo content cannot be shown, so the answer is code 2 and the activity
        // finishes without opening a screen.
        Activity activity = call("Share", args);
        assertEquals("[2,\"Facebook Share Error:ShareDialog cannot show this content\",null]", page.last().toString());
        assertTrue(activity.isFinishing());

        // Once signed in, the same arguments open the "share" action with one media item and no
        // link.
        signIn();
        activity = call("Share", args);
        Bundle photo = dialog(shadowOf(activity).getNextStartedActivityForResult(), "share");
        assertEquals("#win", photo.getString("hashtag"));
        assertEquals(1, photo.getStringArray("media").length);
        assertFalse(photo.containsKey("link"));
    }

    /**
     * Android's part when Messenger is installed: its platform screen, and its provider naming the
     * protocol versions it speaks. On a "generic" device the SDK trusts a debuggable app's peers.
     */
    private static void installMessenger() {
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager packages = shadowOf(Host.app().getPackageManager());
        ComponentName screen = new ComponentName("com.facebook.orca", "com.facebook.orca.PlatformActivity");
        packages.addActivityIfNotPresent(screen);
        IntentFilter platform = new IntentFilter(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY);
        platform.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(screen, platform);
        // The SDK finds the provider by this authority.
        packages.addProviderIfNotPresent(new ComponentName("com.facebook.orca", "com.facebook.orca.PlatformProvider"))
                .authority = "com.facebook.orca.provider.PlatformProvider";
        // The provider is known by its authority; the resolver answers its query with this cursor.
        ShadowContentResolver.registerProviderInternal("com.facebook.orca.provider.PlatformProvider", null);
        RoboCursor versions = new RoboCursor();
        versions.setColumnNames(Collections.singletonList("version"));
        // Two protocol versions, so the SDK finds one it can use with the app's screen.
        versions.setResults(new Object[][] {{NativeProtocol.PROTOCOL_VERSION_20170417}, {NativeProtocol.PROTOCOL_VERSION_20140204}});
        shadowOf(Host.app().getContentResolver()).setCursor(Uri.parse("content://com.facebook.orca.provider.PlatformProvider/versions"), versions);
    }

    @Test
    public void shareMessageAnswersWithoutMessengerAndAfterMessengersScreen() throws Exception {
        // Before the app is installed the message dialog cannot show, which is answered as code 2.
        Activity activity = call("ShareMessage", "[\"cb1\",{\"url\":\"https://example.com\"}]");
        assertEquals("[2,\"Facebook Message Share Error:MessageDialog cannot show this content\",null]", page.last().toString());
        assertTrue(activity.isFinishing());

        installMessenger();
        activity = call("ShareMessage", "[\"cb2\",{\"url\":\"https://example.com\"}]");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // After installMessenger the dialog opens the screen in that app's package.
        assertEquals("com.facebook.orca", screen.intent.getPackage());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(screen.intent, new Bundle(), null));
        assertEquals("[0,\"Facebook Message Share Succeed!\",null]", page.last().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyActionEmptyCallBackIdAndUnknownActionAnswerErrors() throws Exception {
        // The activities here are opened directly rather than through the feature, so the page to
        // answer is set by hand.
        Facebook.g_IWebview = page;
        // Each row is {action, CallBackID, expected error message}.
        String[][] cases = {
                {"", "cb1", "Facebook Action isNull!"},
                {Facebook.ACTION_LOGIN, "", "Facebook CallBackID isNull"},
                {"invite", "cb1", "Facebook Action[invite] Not Register!."},
        };
        Host.assertErrors(page, "facebook_action", cases);
    }
}
