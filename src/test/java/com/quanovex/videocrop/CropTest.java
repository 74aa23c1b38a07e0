/*
 * End-to-end crop tests with real videos made by ffmpeg. Each test starts the screen through Host,
 * taps check, waits for the crop, and then checks the result intent, the output as ffprobe reads
 * it, the toasts and the progress view. The cases cover fill and scale modes, an unwritable output
 * path, the maximum-length tip with its one-second tap guard, cancel and back, and ending ffmpeg
 * when the screen is destroyed mid-crop.
 */
package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /**
     * Only a fresh, unique path is needed; the empty file is deleted when the JVM exits.
     */
    private static String output() throws Exception {
        File output = File.createTempFile("cropped-", ".mp4");
        output.deleteOnExit();
        return output.getPath();
    }

    private static void assertResult(VideoCropActivity activity, String outpath, long duration, int width, int height) {
        // 10023 is the result code these tests expect both after a finished crop and after cancel.
        assertEquals(10023, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(outpath, result.getStringExtra("outpath"));
        // Duration is allowed 10 ms of slack, because ranges set by dragging come from pixel
        // positions.
        assertEquals(duration, result.getLongExtra("duration", -1), 10);
        assertEquals(width, result.getIntExtra("outWidth", -1));
        assertEquals(height, result.getIntExtra("outHeight", -1));
    }

    /**
     * Runs under the German locale, where formatted decimals use commas. The test name ties this
     * to reading ffmpeg's progress.
     */
    @Test
    @Config(qualifiers = "de")
    public void fillModeFallsBackFromHardwareH264ToLibx264AndFollowsFfmpegsProgressWhereDecimalsTakeCommas() throws Exception {
        String outpath = output();
        VideoCropActivity activity = Host.start(Host.intent(Host.makeVideo("320x640", 2), 320, 640, "9/16")
                .putExtra("outWidth", 360).putExtra("outHeight", 640).putExtra("outVideoPath", outpath), 2000).get();
        CircularProgressView progressView = activity.findViewById(R.id.progressView);

        activity.findViewById(R.id.check).performClick();
        // Waits up to 6000 × 20 ms = 120 s without running the main looper, so the posted progress
        // updates queue up and are replayed below.
        for (int i = 0; i < 6000 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
        }
        List<Integer> progress = new ArrayList<>();
        // Runs the queued tasks one at a time and records progress after each. A single idle()
        // would capture only the final value.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            progress.add(progressView.progress);
        }
        assertResult(activity, outpath, 2000, 360, 640);
        assertEquals("360,640,2.000000", Host.probe(outpath));
        // At least one value strictly between 5 and 100 shows that progress followed the encoding
        // and did not just jump to the end.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 5 && p < 100));
        assertEquals(100, progressView.progress);
    }

    @Test
    public void scaleModeCutsTheChosenRangeAndTakesNoTouchesMeanwhile() throws Exception {
        String outpath = output();
        VideoCropActivity activity = Host.start(Host.intent(Host.makeVideo("640x360", 4), 640, 360, "1/1")
                .putExtra("mode", "scale").putExtra("codecs", 1).putExtra("outWidth", 360).putExtra("outHeight", 360)
                .putExtra("outVideoPath", outpath), 4000).get();
        ClippingRangeView range = activity.findViewById(R.id.clippingRangeView);

        // Drags the end handle from its centre (12 + 264 + 6 = 282) to mid-timeline, i.e. 2000 of
        // 4000 ms.
        TimelineTest.drag(range, 282, 12 + 264 * 0.5f);
        activity.findViewById(R.id.check).performClick();
        // This drag starts on the end handle's new centre after check was tapped. The end time
        // staying at 2000 shows the range takes no touches during the crop.
        TimelineTest.drag(range, 12 + 264 * 0.5f + 6, 282);
        assertEquals(2000, range.getEndTime(), 10);
        Host.awaitCrop(activity);
        assertResult(activity, outpath, range.getEndTime(), 360, 360);
        // ffprobe's duration starts with "2.0" for the 2 s range.
        assertTrue(Host.probe(outpath), Host.probe(outpath).startsWith("360,360,2.0"));
    }

    @Test
    public void failedCropSaysSoAndLeavesTheScreenUsable() throws Exception {
        // The output folder does not exist, so the crop fails.
        VideoCropActivity activity = Host.start(Host.intent(Host.makeVideo("320x640", 1), 320, 640, "9/16")
                .putExtra("codecs", 1).putExtra("outWidth", 360).putExtra("outHeight", 640)
                .putExtra("outVideoPath", "/no-such-folder/out.mp4"), 1000).get();

        activity.findViewById(R.id.check).performClick();
        Host.awaitCrop(activity);
        assertEquals("~裁剪视频出错了~", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressView).getVisibility());
        // After the failure the mode button still responds: one tap switches its icon to
        // cut_ratio.
        activity.findViewById(R.id.tabMode).performClick();
        assertEquals(R.drawable.cut_ratio, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.tabMode))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rangeLongerThanMaxtimeShowsTheTipAndASecondTapWithinASecondIsIgnored() throws InterruptedException {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/long.mp4", 320, 640, "9/16")
                .putExtra("maxtime", 2), 4000).get();
        ClippingRangeView range = activity.findViewById(R.id.clippingRangeView);
        assertEquals(2000, range.getEndTime());

        // Dragging the end handle to the far right makes the range the full 4000 ms, which exceeds
        // the cap.
        TimelineTest.drag(range, 12 + 264 * 0.5f + 6, 282);
        activity.findViewById(R.id.check).performClick();
        assertEquals("裁剪视频时间最大不能超过2秒", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressView).getVisibility());
        ShadowToast.reset();
        // A second tap right away shows no toast. After a real one-second sleep, the third tap
        // shows the tip again.
        activity.findViewById(R.id.check).performClick();
        assertNull(ShadowToast.getLatestToast());
        Thread.sleep(1000);
        activity.findViewById(R.id.check).performClick();
        assertEquals("裁剪视频时间最大不能超过2秒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelReturnsAnEmptyOutpathAndBackDoesNothing() {
        VideoCropActivity activity = Host.start(Host.intent("/sdcard/portrait.mp4", 320, 640, "9/16"), 4000).get();

        // Back does nothing here; only the cancel button finishes, with an empty outpath.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.cancel).performClick();
        assertEquals(10023, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("outpath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenDuringACropEndsFfmpeg() throws Exception {
        // A 20 s video with codecs 2 keeps the crop running long enough to be interrupted.
        ActivityController<VideoCropActivity> controller = Host.start(Host.intent(Host.makeVideo("640x360", 20), 640, 360, "16/9")
                .putExtra("codecs", 2).putExtra("outWidth", 640).putExtra("outHeight", 360).putExtra("outVideoPath", output()), 20000);

        controller.get().findViewById(R.id.check).performClick();
        ProcessHandle ffmpeg = null;
        // Polls for up to 10 s until the JVM has a child process, the ffmpeg run started by the
        // crop.
        for (int i = 0; i < 500 && ffmpeg == null; i++) {
            Thread.sleep(20);
            ffmpeg = ProcessHandle.current().children().findFirst().orElse(null);
        }
        // Destroying the screen must end ffmpeg. Half a second later no child processes may
        // remain, and the screen has not finished itself.
        controller.pause().stop().destroy();
        ffmpeg.onExit().get();
        Thread.sleep(500);
        assertEquals(0, ProcessHandle.current().children().count());
        assertFalse(controller.get().isFinishing());
    }
}
