/*
 * Declares an activity whose callback handling is entirely inherited from AbsWXCallbackActivity.
 */
package uni.app.UNI1F1BAAD.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity { }
