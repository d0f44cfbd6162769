/*
 * Stand-in for DCloud's HTML5+ runtime (the host program, served nowhere): the activity that
 * takes WeChat's callback. Here it is a plain screen that finishes at once.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
