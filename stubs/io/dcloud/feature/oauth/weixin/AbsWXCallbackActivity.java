/*
 * Stand-in for DCloud's AbsWXCallbackActivity (its app runtime is the host and is not served here):
 * WeChat's login or share answer arrives in the intent and the activity finishes, as the real one
 * does once it has handed the answer on to the runtime.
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
