/*
 * Application class whose onCreate only runs DCloudApplication's own startup, adding nothing.
 */
package real.slots;

import io.dcloud.application.DCloudApplication;

public class MainApplication extends DCloudApplication {
    public static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
