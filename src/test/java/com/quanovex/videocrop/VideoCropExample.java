package com.quanovex.videocrop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host app's part, as the README runs it: starts the crop screen with the extras given as
 * -D<name>=<value> (whole numbers as ints, true and false as booleans), taps check, waits for the
 * crop and prints the result or the toast that came instead.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCropExample {

    private static final String[] EXTRAS = {"url", "originalWidth", "originalHeight", "ratio", "resolution", "mode",
            "showModeButton", "setCropFrameColor", "outWidth", "outHeight", "framerate", "gop", "codecs", "crf",
            "quality", "bitrate", "maxtime", "maxTimeTip", "outVideoPath"};

    @Test
    public void crop() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCropActivity.class);
        for (String name : EXTRAS) {
            String value = System.getProperty(name);
            if (value == null) {
                continue;
            }
            if (value.matches("-?\\d+")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        String[] probed = Host.probe(intent.getStringExtra("url")).split(",");
        VideoCropActivity activity = Host.start(intent, Math.round(Float.parseFloat(probed[2]) * 1000)).get();

        activity.findViewById(R.id.check).performClick();
        Host.awaitCrop(activity);
        if (activity.isFinishing()) {
            Bundle result = shadowOf(activity).getResultIntent().getExtras();
            StringBuilder line = new StringBuilder("result code " + shadowOf(activity).getResultCode());
            for (String key : result.keySet()) {
                line.append(", ").append(key).append('=').append(result.get(key));
            }
            System.out.println(line);
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
