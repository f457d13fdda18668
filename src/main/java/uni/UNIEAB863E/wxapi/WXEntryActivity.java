/*
 * Declares an empty activity whose behaviour all comes from the inherited weixin OAuth callback
 * activity.
 */
package uni.UNIEAB863E.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
