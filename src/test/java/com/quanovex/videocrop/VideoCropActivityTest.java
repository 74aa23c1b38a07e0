package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCropActivityTest {

    // Robolectric's screen is 320 px wide.
    private static void assertSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        assertEquals(width + "x" + height, params.width + "x" + params.height);
    }

    @Test
    public void opensPortraitVideoInTheVerticalScrollViewAndPlaysIt() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 360, 640, "9/16"), 10000).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.horizontalscrollView).getVisibility());
        assertEquals(568, activity.findViewById(R.id.scrollView).getLayoutParams().height);
        assertSize(activity.findViewById(R.id.video_view), 319, 568);
        assertEquals("10s", ((TextView) activity.findViewById(R.id.durationText)).getText().toString());
        assertTrue(Host.player.isPlaying());
        activity.findViewById(R.id.video_view).performClick();
        assertFalse(Host.player.isPlaying());
        activity.findViewById(R.id.video_view).performClick();
        assertTrue(Host.player.isPlaying());
    }

    @Test
    public void opensLandscapeVideoInTheHorizontalScrollView() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/landscape.mp4", 640, 360, "16/9"), 3500).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontalscrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(180, activity.findViewById(R.id.horizontalscrollView).getLayoutParams().height);
        assertSize(activity.findViewById(R.id.video_view4), 320, 180);
        assertEquals("3.5s", ((TextView) activity.findViewById(R.id.durationText)).getText().toString());
        activity.findViewById(R.id.video_view4).performClick();
        assertFalse(Host.player.isPlaying());
    }

    @Test
    public void modeButtonSwitchesFillAndScaleAndItsIcon() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 360, 640, "1/1")
                .putExtra("mode", "fill"), 10000).get();
        ImageView modeButton = activity.findViewById(R.id.tabMode);
        View preview = activity.findViewById(R.id.video_view);

        assertEquals(R.drawable.cut_normal, shadowOf(modeButton.getDrawable()).getCreatedFromResId());
        assertSize(preview, 180, 320);
        modeButton.performClick();
        assertEquals(R.drawable.cut_ratio, shadowOf(modeButton.getDrawable()).getCreatedFromResId());
        assertSize(preview, 320, 568);
        modeButton.performClick();
        assertEquals(R.drawable.cut_normal, shadowOf(modeButton.getDrawable()).getCreatedFromResId());
        assertSize(preview, 180, 320);
    }

    @Test
    public void showModeButtonFalseHidesIt() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 360, 640, "1/1")
                .putExtra("mode", "scale").putExtra("showModeButton", false), 10000).get();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabMode).getVisibility());
    }
}
