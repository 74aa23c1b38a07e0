/*
 * Checks how the crop screen lays out the preview on Robolectric's 320 px wide screen for each
 * source size, ratio and mode. It checks which scroll view, vertical or horizontal, is shown, its
 * height, the preview view's layout size and the duration text. It also checks that tapping the
 * landscape preview toggles playback, that the mode button swaps fill and scale along with its
 * icon, and that showModeButton false hides the button.
 */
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
        // Comparing one combined string makes a failure show both dimensions at once.
        assertEquals(width + "x" + height, params.width + "x" + params.height);
    }

    /** Opens a video and checks the scroll view that shows it, its height for the ratio and the duration text. */
    private static VideoCropActivity open(int width, int height, String ratio, int lengthMs, int shown, int hidden,
                                          int shownHeight, String durationText) {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/video.mp4", width, height, ratio), lengthMs).get();
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
        assertEquals(shownHeight, activity.findViewById(shown).getLayoutParams().height);
        assertEquals(durationText, ((TextView) activity.findViewById(R.id.durationText)).getText().toString());
        return activity;
    }

    @Test
    public void opensPortraitAndLandscapeVideosInTheirScrollViewsWithOrWithoutARatioAndATapPausesAndResumes() {
        // Portrait 360x640 at 9/16 gives a 568 px tall scroll view and a 319x568 preview; with no
        // ratio the scroll view comes out the same.
        VideoCropActivity portrait = open(360, 640, "9/16", 10000, R.id.scrollView, R.id.horizontalscrollView, 568, "10s");
        assertSize(portrait.findViewById(R.id.video_view), 319, 568);
        open(360, 640, null, 10000, R.id.scrollView, R.id.horizontalscrollView, 568, "10s");

        // Landscape 640x360 at 16/9 gives a 180 px tall horizontal scroll view and a full-width
        // 320x180 preview; 3500 ms shows "3.5s".
        VideoCropActivity landscape = open(640, 360, "16/9", 3500, R.id.horizontalscrollView, R.id.scrollView, 180, "3.5s");
        assertSize(landscape.findViewById(R.id.video_view4), 320, 180);
        // Playback starts on open, and each tap on the preview flips it.
        assertTrue(Host.player.isPlaying());
        landscape.findViewById(R.id.video_view4).performClick();
        assertFalse(Host.player.isPlaying());
        landscape.findViewById(R.id.video_view4).performClick();
        assertTrue(Host.player.isPlaying());
    }

    @Test
    public void modeButtonSwitchesFillAndScaleAndItsIcon() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 360, 640, "1/1")
                .putExtra("mode", "fill"), 10000).get();
        ImageView modeButton = activity.findViewById(R.id.tabMode);
        View preview = activity.findViewById(R.id.video_view);

        // Fill mode starts with the cut_normal icon and a 180x320 preview. One tap gives cut_ratio
        // with 320x568, and a second tap returns to the first state.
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

        // INVISIBLE rather than GONE, so the button's space in the layout is kept.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabMode).getVisibility());
    }
}
