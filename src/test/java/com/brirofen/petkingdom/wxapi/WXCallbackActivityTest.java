/*
 * Checks that each of the package's two callback activities resolves from an explicit intent
 * carrying a command-type extra, is exported, maps to the expected class, and has finished itself
 * once set up.
 */
package com.brirofen.petkingdom.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    /** Starts the activity that the manifest gives for WeChat's intent and says whether it finished. */
    private static boolean answer(String className, Class<? extends Activity> activityClass) {
        Intent intent = new Intent().setComponent(new ComponentName("com.brirofen.petkingdom", className))
                .putExtra("_wxapi_command_type", 1);
        // resolveActivity returns the manifest entry for the component. The class name is used as
        // the assertion message, so a failure names the entry at fault.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(className, info.exported && info.name.equals(activityClass.getName()));
        // setup() runs create, start, resume and make-visible. isFinishing is true only if the
        // activity called finish during those steps.
        return Robolectric.buildActivity(activityClass, intent).setup().get().isFinishing();
    }

    @Test
    public void weChatAnswersReachBothCallbackActivitiesWhichFinish() {
        assertTrue(answer("com.brirofen.petkingdom.wxapi.WXEntryActivity", WXEntryActivity.class));
        assertTrue(answer("com.brirofen.petkingdom.wxapi.WXPayEntryActivity", WXPayEntryActivity.class));
    }
}
