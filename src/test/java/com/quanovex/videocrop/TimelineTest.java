/*
 * Tests the range view and the slice bar inside the real crop screen. drag sends down, move and up
 * at one y, so a single move sets a handle. The x values assume the 288 px width: a 12 px handle,
 * 264 px of timeline, then another 12 px handle. The slice bar test feeds ten coloured frames
 * through a shadow retriever and a shadowed TextureView that paints into a bitmap, then checks the
 * strip and the preview under touches.
 */
package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/** The clipping range and the slice seek bar; both are 288 px wide on Robolectric's screen. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and position matter
        // here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags from one x to another; the range's handles are 12 px wide, either side of 264 px of timeline. */
    static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from, 20);
        touch(view, MotionEvent.ACTION_MOVE, to, 20);
        touch(view, MotionEvent.ACTION_UP, to, 20);
    }

    @Test
    public void draggingTheHandlesPicksTheRangeThatThePreviewLoops() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 360, 640, "9/16"), 10000).get();
        ClippingRangeView range = activity.findViewById(R.id.clippingRangeView);

        // 282 is the end handle's centre, and moving it to 60% of 10000 ms sets the end to 6000.
        // Next, 6 is the start handle's centre, and 20% sets the start to 2000.
        drag(range, 282, 12 + 264 * 0.6f);
        drag(range, 6, 12 + 264 * 0.2f);
        assertEquals(2000, range.getStartTime(), 10);
        assertEquals(6000, range.getEndTime(), 10);
        assertEquals("4s", ((TextView) activity.findViewById(R.id.durationText)).getText().toString());
        // The main looper is idled before reading the position the start handle's last move sought
        // to.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(range.getStartTime(), Host.player.getCurrentPosition());

        // Playing 4.5 s from 2000 ms would reach 6500 without looping. A position in 2000..3000
        // means playback wrapped back to the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        int position = Host.player.getCurrentPosition();
        assertTrue("at " + position, position >= 2000 && position < 3000);
    }

    /** Draws what the slice bar puts on the preview TextureView into a bitmap. */
    @Implements(TextureView.class)
    public static class ShadowPreviewTexture extends ShadowView {
        static Bitmap shown;

        @Implementation
        protected Canvas lockCanvas() {
            // Each lock makes a fresh 10x10 bitmap, so shown holds the frame last painted; unlock
            // does nothing.
            shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            return new Canvas(shown);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowPreviewTexture.class)
    public void sliceBarShowsFramesAlongTheVideoAndTheOneUnderTheFinger() throws InterruptedException {
        String url = "/sdcard/frames.mp4";
        int[] colors = new int[10];
        // A duration of "10000" ms yields frame times 0 to 9 s, matching the frames added at i *
        // 1,000,000 us.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        for (int i = 0; i < 10; i++) {
            // Each frame gets its own colour, so one pixel identifies which slot shows which
            // frame.
            colors[i] = Color.rgb(25 * i, 255 - 25 * i, 128);
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(url, i * 1_000_000L, frame);
        }
        VideoCropActivity activity = Host.start(Host.intent(url, 360, 640, "9/16"), 10000).get();
        VideoSliceSeekBar bar = activity.findViewById(R.id.videoSliceSeekBar);

        Bitmap strip = Bitmap.createBitmap(288, 56, Bitmap.Config.ARGB_8888);
        // Frames arrive on a background thread, so the strip is redrawn until the last slot shows
        // frame 9's colour, for up to 200 × 20 ms.
        for (int tries = 0; tries < 200 && strip.getPixel(288 - 14, 28) != colors[9]; tries++) {
            Thread.sleep(20);
            bar.draw(new Canvas(strip));
        }
        for (int i = 0; i < 10; i++) {
            // Slots are 28 or 29 px wide, so 14 px past a slot's start falls inside slot i.
            assertEquals("frame " + i, colors[i], strip.getPixel(288 * i / 10 + 14, 28));
        }
        // through the screen, where the clipping range lies over the bar and passes on what no handle takes
        View screen = (View) bar.getParent();
        // An offset of 288 * 3 / 10 + 14 = 100 within the bar gives index 3, far from both range
        // handles.
        touch(screen, MotionEvent.ACTION_DOWN, bar.getLeft() + 288 * 3 / 10 + 14, bar.getTop() + 20);
        assertEquals(colors[3], ShadowPreviewTexture.shown.getPixel(5, 5));
        touch(screen, MotionEvent.ACTION_MOVE, bar.getLeft() + 288 * 7 / 10 + 14, bar.getTop() + 20);
        assertEquals(colors[7], ShadowPreviewTexture.shown.getPixel(5, 5));
        touch(screen, MotionEvent.ACTION_UP, bar.getLeft() + 288 * 7 / 10 + 14, bar.getTop() + 20);
        // Lifting the finger leaves only the clear, so the preview is transparent.
        assertEquals(Color.TRANSPARENT, ShadowPreviewTexture.shown.getPixel(5, 5));
    }
}
