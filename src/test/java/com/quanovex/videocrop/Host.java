/*
 * Test helpers standing in for the calling app. They run ffmpeg and ffprobe as child processes,
 * build the crop screen's intent, register the video's length with Robolectric's shadow
 * MediaPlayer before starting the screen, and drive the main looper while a crop runs. Screens
 * should be launched through start, because the shadow player needs media info for the url, and
 * Host.player is set only by the create listener installed there.
 */
package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Plays the host app's part: makes videos with ffmpeg and starts the crop screen with its extras. */
final class Host {

    /** The crop screen's MediaPlayer, as Robolectric made it. */
    static MediaPlayer player;

    static String run(String... command) throws Exception {
        // stderr is inherited so tool errors show in the test output. stdout is read in full
        // before waitFor, so a full pipe cannot block the process. A non-zero exit fails the test
        // with the command line as its message.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(String.join(" ", command), 0, process.waitFor());
        return output;
    }

    static String makeVideo(String size, int seconds) throws Exception {
        File video = File.createTempFile("video-", ".mp4");
        video.deleteOnExit();
        // lavfi's testsrc generates a test pattern of the given size and length at 25 fps, encoded
        // with the mpeg4 codec.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=" + seconds,
                "-c:v", "mpeg4", video.getPath());
        return video.getPath();
    }

    /** What ffprobe reads of a video: "width,height,seconds". */
    static String probe(String path) throws Exception {
        // The csv writer prints width and height on one line and the duration on the next. Joining
        // them gives e.g. "360,640,2.000000".
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
                "-of", "csv=p=0:s=,", path).replace('\n', ',');
    }

    static Intent intent(String url, int originalWidth, int originalHeight, String ratio) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoCropActivity.class)
                .putExtra("url", url)
                .putExtra("originalWidth", originalWidth)
                .putExtra("originalHeight", originalHeight)
                .putExtra("ratio", ratio)
                .putExtra("quality", "sd");
    }

    static ActivityController<VideoCropActivity> start(Intent intent, int lengthMs) {
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(intent.getStringExtra("url")));
        // The MediaInfo gives the duration lengthMs and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        // Each new MediaPlayer replaces player, so it holds the most recently created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        return Robolectric.buildActivity(VideoCropActivity.class, intent).setup();
    }

    /** Waits, running what the crop posts to the main thread, until the screen finishes or shows a toast. */
    static void awaitCrop(VideoCropActivity activity) throws InterruptedException {
        // Up to 6000 rounds of 20 ms, about two minutes. Each round idles the main looper so
        // posted progress and results get to run.
        for (int i = 0; i < 6000 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted after the loop ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
