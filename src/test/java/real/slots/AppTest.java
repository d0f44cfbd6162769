/*
 * Checks the app's entry points under Robolectric: the launcher must lead to the runtime screen,
 * and an intent naming a class under the real.lucky.slots package must resolve to this app's
 * callback activity.
 */
package real.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import real.slots.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherBringsUpTheRuntimeScreen() throws Exception {
        // Host.launch opens the launcher's activity and then the activity that one starts, so
        // screen is that second activity.
        assertTrue(Host.app() instanceof MainApplication);
        assertEquals(MainEntryActivity.class, Host.launch(null).screen.getClass());
    }

    @Test
    public void weChatOpensItsCallbackThroughTheAlias() {
        // The class is named under real.lucky.slots; Host.open follows the resolved entry's
        // targetActivity to the class it actually runs.
        Intent weChat = new Intent().setClassName("real.lucky.slots", "real.lucky.slots.wxapi.WXEntryActivity");
        Activity callback = Host.open(weChat);
        assertEquals(WXEntryActivity.class, callback.getClass());
        // The callback activity has to be finishing by the time Host.open returns.
        assertTrue(callback.isFinishing());
    }
}
