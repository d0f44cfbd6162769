/*
 * Tests how the ExtTools feature handles a page's RequestBasePermission call for READ_PHONE_STATE.
 * Host.call sends the call with callback id cb1, and Host.openStarted fetches the ToolsActivity it
 * starts. The answer is read back from the page's recorded callbacks and statuses. Robolectric's
 * shadows play the user: granting the permission beforehand, or replaying a grant or denial into
 * the activity, decides the answer and whether the app-settings dialog opens.
 */
package real.slots.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import real.slots.Host;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * A new page is launched before each test, so the callbacks and statuses one test records
     * never reach another.
     */
    private Host.Page page;

    @Before
    public void launch() throws Exception {
        page = Host.launch(null);
    }

    private ToolsActivity request() throws Exception {
        Host.call(page, "ExtTools.RequestBasePermission", new JSONArray("[\"cb1\"]"));
        // The cast fails with ClassCastException if the call starts any activity other than
        // ToolsActivity.
        return (ToolsActivity) Host.openStarted();
    }

    @Test
    public void heldPermissionAnswersGrantedAtOnce() throws Exception {
        // The permission is already held before the request, so the answer must arrive without any
        // permission result being replayed.
        shadowOf(Host.app()).grantPermissions(PHONE);
        ToolsActivity activity = request();
        assertEquals("[0,\"Tools RequestBasePermission PermissionsGranted!\",{\"permissions\":[\"" + PHONE + "\"]}]",
                page.last().toString());
        assertTrue(activity.isFinishing());
    }

    /** Android's permission dialog answers the request that the activity made. */
    private void answer(ToolsActivity activity, int grant) {
        // Checks the request code and the first requested permission before replaying the result
        // the way Android would deliver it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ToolsActivity.RC_REQUEST_BASE_PERMISSION, asked.requestCode);
        assertEquals(PHONE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {grant});
    }

    @Test
    public void grantedDeniedAndPermanentlyDeniedRequests() throws Exception {
        ToolsActivity granted = request();
        // The page gets no answer while the request is still waiting for the dialog.
        assertTrue(page.callbacks.isEmpty());
        // The shadow's held permission is set to agree with the granted result replayed below.
        shadowOf(Host.app()).grantPermissions(PHONE);
        answer(granted, PackageManager.PERMISSION_GRANTED);
        assertEquals("[0,\"Tools RequestBasePermission PermissionsGranted!\",{\"permissions\":[\"" + PHONE + "\"]}]",
                page.callbacks.get(0).toString());
        assertEquals(JSUtil.OK, (int) page.statuses.get(0));
        assertTrue(granted.isFinishing());

        shadowOf(Host.app()).denyPermissions(PHONE);
        for (boolean permanently : new boolean[] {true, false}) {
            // Both lists are cleared so that index 0 and last() refer to this round only.
            page.callbacks.clear();
            page.statuses.clear();
            ToolsActivity denied = request();
            // For example, permanently=true turns off the rationale, which is how a permanent
            // denial looks to the code under test.
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, !permanently);
            answer(denied, PackageManager.PERMISSION_DENIED);
            assertEquals("Tools RequestBasePermission PermissionsDenied!.", page.last().getString(1));
            assertEquals(JSUtil.ERROR, (int) page.statuses.get(0));
            assertTrue(denied.isFinishing());
            boolean settingsOpened = false;
            // Every started intent is drained, because the settings dialog need not be the first
            // one started.
            for (Intent started; (started = shadowOf(denied).getNextStartedActivity()) != null; ) {
                settingsOpened |= started.getComponent() != null
                        && started.getComponent().getClassName().equals(AppSettingsDialogHolderActivity.class.getName());
            }
            assertEquals(permanently, settingsOpened);
        }
    }

    @Test
    public void emptyActionEmptyCallBackIdAndUnknownActionAnswerErrors() throws Exception {
        // g_IWebview is static, so this page stays assigned after this test ends. Each row below
        // holds an action, a callback id and the expected error message.
        ExtTools.g_IWebview = page;
        String[][] cases = {
                {"", "cb1", "Tools Action isNull!"},
                {"RequestBasePermission", "", "Tools CallBackID isNull"},
                {"Vibrate", "cb1", "Tools Action[Vibrate] Not Register!."},
        };
        Host.assertErrors(page, ExtTools.INTENT_ACTION, cases);
    }
}
