/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): how features answer
 * the page.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
        webview.onCallback(callbackId, status, message.toString(), keepCallback);
    }

    /** A JS string literal. */
    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    /** A JS object literal. */
    public static String wrapJsVar(JSONObject value) {
        return String.valueOf(value);
    }
}
