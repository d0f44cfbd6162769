/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the application base
 * class. It keeps the application for the runtime's own helpers.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
    private static Application sInstance;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
