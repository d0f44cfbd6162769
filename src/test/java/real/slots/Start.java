package real.slots;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the app and does the runtime's part for the page call given
 * as -Dcall=Feature.Method -Dargs='[json array]'.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.Page page = Host.launch(null);
        System.out.println("runtime screen: " + page.screen.getClass().getName());
        String call = System.getProperty("call");
        if (call == null) {
            return;
        }
        Object returned = Host.call(page, call, new JSONArray(System.getProperty("args", "[]")));
        System.out.println(call + " returned: " + returned);
        Host.openStarted();
        for (int i = 0; i < page.callbacks.size(); i++) {
            System.out.println("callback " + (page.statuses.get(i) == io.dcloud.common.util.JSUtil.OK ? "OK" : "ERROR") + ": " + page.callbacks.get(i));
        }
    }
}
