/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the phone's ids,
 * re-read through TelephonyManager when READ_PHONE_STATE is held; null when they can't be read.
 */
package io.dcloud.common.adapter.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import io.dcloud.application.DCloudApplication;

public final class DeviceInfo {
    private static String sIMEI;
    private static String sIMSI;

    public static void updateIMEI() {
        TelephonyManager phone = phone();
        sIMEI = phone == null ? null : phone.getDeviceId();
    }

    public static String getUpdateIMSI() {
        TelephonyManager phone = phone();
        sIMSI = phone == null ? null : phone.getSubscriberId();
        return sIMSI;
    }

    private static TelephonyManager phone() {
        Context context = DCloudApplication.getInstance();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
