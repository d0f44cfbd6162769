/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the page's webview
 * as the features see it. The runtime hands it to each feature call.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
    Activity getActivity();

    /** The page receives what JSUtil.execCallback delivers. */
    void onCallback(String callbackId, int status, String message, boolean keepCallback);
}
