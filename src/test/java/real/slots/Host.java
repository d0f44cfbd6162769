package real.slots;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the host's part under Robolectric: Android starts the app from its launcher and opens the
 * activities that intents resolve to; DCloud's runtime creates the registered feature and calls it
 * with the page's arguments on the runtime screen.
 */
public class Host {
    /** The page on the runtime screen: it keeps every callback it receives. */
    public static class Page implements IWebview {
        public final Activity screen;
        public final List<JSONArray> callbacks = new ArrayList<>();
        public final List<Integer> statuses = new ArrayList<>();

        Page(Activity screen) {
            this.screen = screen;
        }

        @Override
        public Activity getActivity() {
            return screen;
        }

        @Override
        public void onCallback(String callbackId, int status, String message, boolean keepCallback) {
            try {
                callbacks.add(new JSONArray(message));
            } catch (Exception e) {
                throw new AssertionError(message, e);
            }
            statuses.add(status);
        }

        public JSONArray last() {
            return callbacks.get(callbacks.size() - 1);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android's part at install and start: the permissions that need no asking, the app's providers. */
    public static void install() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Starts the app from its launcher and returns the page on the runtime screen it brings up. */
    public static Page launch(Intent opening) throws Exception {
        install();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(opening == null ? launcher : opening.setComponent(launcher.getComponent()));
        return new Page(openStarted());
    }

    /** Opens the activity that Android resolves the intent to, and runs it as far as Android would. */
    public static Activity open(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            throw new AssertionError("No activity for " + intent);
        }
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the last step started, or returns null when it started none. */
    public static Activity openStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /**
     * Opens the activity of an intent action once for each {action, CallBackID, error message} and
     * checks that it answers the page with code 1 and that message, and finishes.
     */
    public static void assertErrors(Page page, String intentAction, String[][] cases) throws Exception {
        for (String[] c : cases) {
            Intent intent = new Intent(intentAction).putExtra("action", c[0]).putExtra("CallBackID", c[1]);
            Assert.assertTrue(open(intent).isFinishing());
            Assert.assertEquals(1, page.last().getInt(0));
            Assert.assertEquals(c[2], page.last().getString(1));
        }
        Assert.assertEquals(cases.length, page.callbacks.size());
    }

    /** The runtime's part for one page call "Feature.Method": returns what the method returns. */
    public static Object call(Page page, String featureMethod, JSONArray args) throws Exception {
        String[] name = featureMethod.split("\\.");
        Object feature = Class.forName(featureClass(name[0])).getDeclaredConstructor().newInstance();
        return feature.getClass().getMethod(name[1], IWebview.class, JSONArray.class).invoke(feature, page, args);
    }

    private static String featureClass(String feature) throws Exception {
        try (InputStream in = app().getAssets().open("data/dcloud_properties.xml")) {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element element = (Element) features.item(i);
                if (element.getAttribute("name").equals(feature)) {
                    return element.getAttribute("value");
                }
            }
        }
        throw new AssertionError("No feature " + feature);
    }
}
