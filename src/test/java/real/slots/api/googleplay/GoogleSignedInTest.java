package real.slots.api.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import real.slots.Host;

/**
 * An account that signed in before the app started: Play services reads it from its store at
 * first use. This class gets a process of its own (a sandbox of its own, through its config), so
 * that first use comes after the account is stored, as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "real.slots.api.googleplay")
public class GoogleSignedInTest {
    @Test
    public void accountAlreadySignedInAnswersAtOnce() throws Exception {
        Storage.getInstance(Host.app()).saveDefaultGoogleSignInAccount(
                GoogleSignInTest.account("7", null, "bo@example.com", "Bo", null), GoogleSignInOptions.DEFAULT_SIGN_IN);
        Host.Page page = Host.launch(null);
        Host.call(page, "GooglePlay.SignIn", new JSONArray("[\"cb1\"]"));
        Activity activity = Host.openStarted();
        assertEquals("Google SignIn Succeed!", page.last().getString(1));
        assertEquals("7", page.last().getJSONObject(2).getString("openid"));
        assertEquals("Bo", page.last().getJSONObject(2).getString("nickname"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
