/*
 * Uses the DCloud WeChat callback activity unchanged, with no added behaviour.
 */
package real.slots.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
