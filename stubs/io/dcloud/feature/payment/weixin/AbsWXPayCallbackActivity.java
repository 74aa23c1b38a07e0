/*
 * Stand-in for DCloud's AbsWXPayCallbackActivity (its app runtime is the host and is not served
 * here): WeChat's pay answer arrives in the intent and the activity finishes; it marks nothing paid.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
