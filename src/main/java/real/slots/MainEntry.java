package real.slots;

import android.os.Bundle;

import com.facebook.bolts.AppLinks;

import io.dcloud.PandoraEntry;

import real.slots.api.facebook.Facebook;

/**
 * Launch activity; it hands the App Link target URL of the opening intent ("" without one) to
 * Facebook.applinkTargetUrl, which getTargetUrl answers, then leaves the rest to PandoraEntry.
 */
public class MainEntry extends PandoraEntry {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle appLinkData = AppLinks.getAppLinkData(getIntent());
        Facebook.applinkTargetUrl = appLinkData == null ? "" : appLinkData.getString("target_url", "");
        super.onCreate(savedInstanceState);
    }
}
