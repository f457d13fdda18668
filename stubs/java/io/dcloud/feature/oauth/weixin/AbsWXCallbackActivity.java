package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat sign-in callback screen, a sign-in service that is
 * not rebuilt here: a plain Activity that handles nothing.
 */
public class AbsWXCallbackActivity extends Activity {
}
