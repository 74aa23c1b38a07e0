/*
 * Adds no members of its own; all behaviour is inherited from AbsWXCallbackActivity.
 */
package com.brirofen.petkingdom.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
