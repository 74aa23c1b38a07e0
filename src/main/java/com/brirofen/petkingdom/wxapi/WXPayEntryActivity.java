/*
 * Adds no members of its own; all behaviour is inherited from AbsWXPayCallbackActivity.
 */
package com.brirofen.petkingdom.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
