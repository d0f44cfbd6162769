/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the application's
 * resources.
 */
package io.dcloud.common.adapter.util;

import io.dcloud.application.DCloudApplication;

public final class AndroidResources {
    public static String getString(int id) {
        return DCloudApplication.getInstance().getString(id);
    }
}
