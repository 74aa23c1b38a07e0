/*
 * A video cropping screen. It plays the video whose address arrives in the "url" extra and lets
 * the user pick a time range. The user then either fits the whole frame into a fixed output size
 * with black padding or pans a scroll container to choose a crop window. On confirm it builds an
 * ffmpeg command line, runs it with FFmpegKit, and returns the output path and size to the caller
 * with result code 10023. The croping flag is shared state: it is set when an encode starts and
 * blocks taps, scrolling, mode switches and playback resume until the encode fails. The view swap
 * in onCreate must happen before fillMode or cropMode sizes the views, and cropVideo reads the
 * scroll offsets those layouts produce.
 */
package com.quanovex.videocrop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the mode, cancel and confirm buttons; the video tap and the
 * scroll touches use separate listeners.
 */
public class VideoCropActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Expected as "width/height", because cropVideo splits it on "/". onCreate overwrites it from
     * the intent, and the two layout methods replace an empty value with "9/16".
     */
    private String ratio = "1/1";
    /**
     * Only tested for emptiness in crop mode. When it is empty and a ratio is set, the output size
     * is recomputed from the ratio.
     */
    private String resolution = "";
    private ClippingRangeView clippingRangeView;
    /**
     * After onCreate, this field and video_view2 point to the landscape pair (video_view4 and
     * video_view3) when the video is wider than tall, and to the portrait pair otherwise.
     */
    private TextureView mTextureView;
    private TextureView mTextureView2;
    private TextureView video_view2;
    private TextureView video_view3;
    private ScrollView scrollView;
    private VideoSliceSeekBar videoSliceSeekBar;
    private Handler handler;
    private Runnable updateProgressRunnable;
    private MediaPlayer mediaPlayer;
    private int displayWidth;
    private int displayHeight;
    /**
     * 0 means fill mode (scale, then pad to the output size); 1 means crop mode (scale, then crop
     * at the current scroll offset). The tabMode button toggles it.
     */
    private int modeType = 0;
    private int originalHeight;
    private int originalWidth;
    /**
     * Width divided by height of the source. For example, 1920x1080 gives about 1.78, which is
     * treated as landscape with horizontal scrolling. A value of exactly 1 takes the portrait
     * branches in layout, but neither scale side is set to -1 in cropVideo.
     */
    private float videoScale = 0;

    private String uri;
    /**
     * True from the start of an encode until it fails. While true, video taps, mode switches,
     * confirm taps and scrolling are ignored, and onResume does not restart playback.
     */
    private boolean croping = false;
    /**
     * 1 for a first attempt. 2 marks the automatic retry, which forces the libx264 encoder.
     */
    private int cropNum = 1;
    private HorizontalScrollView horizontalscrollView;
    private TextView durationText;
    private CircularProgressView progressView;
    /**
     * Together with lastClickTime, this makes cropVideo ignore calls that come less than one
     * second after the previous accepted call.
     */
    private static final long CLICK_DELAY = 1000; // 按钮点击间隔时间（毫秒）
    private long lastClickTime = 0; // 上次点击时间
    /**
     * Kept in a field because many branches assign it and the background Runnable reads it.
     */
    private String command = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // This call replaces the flags set two lines above rather than adding to them, so this
        // immersive set is what stays in effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        setContentView(R.layout.activity_video_crop);
        mTextureView = findViewById(R.id.video_view);
        mTextureView2 = findViewById(R.id.video_view4);
        scrollView = findViewById(R.id.scrollView);
        horizontalscrollView = findViewById(R.id.horizontalscrollView);
        videoSliceSeekBar = findViewById(R.id.videoSliceSeekBar);
        video_view2 = findViewById(R.id.video_view2);
        video_view3 = findViewById(R.id.video_view3);
        durationText = findViewById(R.id.durationText);
        progressView = findViewById(R.id.progressView);
        clippingRangeView = findViewById(R.id.clippingRangeView);
        // Both sizes default to 0 when the extras are missing. videoScale below divides one by the
        // other.
        originalHeight = this.getIntent().getIntExtra("originalHeight",0);
        originalWidth = this.getIntent().getIntExtra("originalWidth",0);
        clippingRangeView.setCropFrameColor(this.getIntent().getStringExtra("setCropFrameColor"));
        videoScale = (float) originalWidth / originalHeight;
        ratio = this.getIntent().getStringExtra("ratio");
        resolution = this.getIntent().getStringExtra("resolution");
        // For landscape video, the horizontal container is shown and the texture fields are
        // redirected to the views inside it. Every later layout and crop computation then uses
        // those views.
        if(videoScale > 1){
            horizontalscrollView.setVisibility(View.VISIBLE);
            mTextureView = mTextureView2;
            video_view2 = video_view3;
        }else {
            scrollView.setVisibility(View.VISIBLE);
        }

        // Created before the surface listener is registered, so the listener always has a player
        // to attach the Surface to.
        mediaPlayer = new MediaPlayer();


        // The player's output Surface is attached whenever the texture becomes available.
        // Preparation itself happens synchronously further down.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // 当TextureView的SurfaceTexture可用时设置播放器的输出Surface
                Surface videoSurface = new Surface(surface);
                mediaPlayer.setSurface(videoSurface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // 当 TextureView 的 SurfaceTexture 尺寸改变时的回调
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // 当 TextureView 的 SurfaceTexture 销毁时的回调
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // 当 TextureView 的 SurfaceTexture 内容更新时的回调
            }
        });
        // A tap toggles between play and pause, except during an encode.
        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(croping){
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }

            }
        });


        Display display = getWindowManager().getDefaultDisplay();
        // Pixel width of the default display. Both layout methods size their containers from it.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        uri = getIntent().getStringExtra("url");
        Uri videoUri = Uri.parse(uri);
        // Opening and preparing are synchronous. On IOException the trace is printed and the
        // activity continues with an unprepared player.
        try {
            mediaPlayer.setDataSource(this, videoUri);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The duration label is written only if it is still empty. It shows seconds with at most
        // two decimals, so 15500 ms becomes "15.5s". The player and the label are then handed to
        // clippingRangeView before playback starts.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 视频准备完成后开始播放
                if(TextUtils.isEmpty(durationText.getText())){
                    DecimalFormat df = new DecimalFormat("#.##"); // 设置保留两位小数
                    String formattedNumber = df.format(mp.getDuration() / 1000f);
                    durationText.setText(formattedNumber + "s");
                }
                clippingRangeView.setMediaPlayer(mp,durationText);
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        // The clipping view receives the full intent, and the slice seek bar receives the same
        // source path and the preview texture view chosen above.
        clippingRangeView.setIntentData(getIntent());
        videoSliceSeekBar.setVideoPath(this.uri,video_view2);

        ImageView modeButton = findViewById(R.id.tabMode);

        // Defaults to showing the button. INVISIBLE hides it but keeps its space in the layout.
        boolean showModeButton = this.getIntent().getBooleanExtra("showModeButton", true);
        if(!showModeButton){
            findViewById(R.id.tabMode).setVisibility(View.INVISIBLE);
        }

        // "scale", in any letter case, opens in crop mode with the ratio icon. Any other non-empty
        // value opens in fill mode with the normal icon. An empty value opens in fill mode and
        // leaves the icon as the layout defines it.
        String modeStr = this.getIntent().getStringExtra("mode");
        if(TextUtils.isEmpty(modeStr)){
            fillMode();
        }else {
            if(modeStr.toLowerCase().equals("scale")){
                modeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.cut_ratio));
                modeType = 1;
                cropMode();
            }else {
                modeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.cut_normal));
                modeType = 0;
                fillMode();
            }
        }

        // Bound to the main looper so that updateProgress always runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // Re-posts itself every 10 ms until onDestroy removes it.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                handler.postDelayed(this, 10); // 每10毫秒更新一次进度
            }
        };
        handler.post(updateProgressRunnable);

        // Returning croping consumes touches during an encode. The container then cannot scroll,
        // and the offset cropVideo already read stays in place.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });
        horizontalscrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });
        findViewById(R.id.tabMode).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.check).setOnClickListener(this);

    }
    /**
     * Runs every 10 ms from updateProgressRunnable and delegates to the clipping view.
     */
    private void updateProgress() {
        clippingRangeView.updateProgress();
    }
    /**
     * Back is disabled, so the screen closes only through cancel, a successful encode or
     * destruction.
     */
    @Override
    public void onBackPressed() {
        // 不执行任何操作，禁用返回键
    }

    /**
     * Fill mode makes the container displayWidth wide and as tall as the ratio requires, then fits
     * the whole video inside it. For example, with ratio "9/16" and displayWidth 1080, the
     * container is 1080x1920. A 1920x1080 video then gets a 1080-wide, 607-high view. Any ratio
     * outside the five listed ones makes the container follow the video's own aspect.
     */
    private void fillMode(){

        // 创建 LayoutParams 对象
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // 设置对齐方式为居中
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 设置宽度和高度
        params1.width = displayWidth;

        // The view's own LayoutParams object is edited in place and then applied to both the
        // player view and the preview view, so the two always share one size.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Replaces an empty or null ratio with "9/16"; cropMode applies the same rule.
        if(TextUtils.isEmpty(ratio)){
            ratio = "9/16";
        }
        if(ratio.equals("1/1")) {
            // 1:1
            params1.height = displayWidth;
        }else if(ratio.equals("3/4")) {
            // 3:4 (1:1.33)
            params1.height = (int) (displayWidth * 1.3333334f);
        }  else if(ratio.equals("9/16")) {

            // 9:16 (1:1.77)
            params1.height = (int) (displayWidth * 1.7777778f);
        }  else if(ratio.equals("4/3")) {
            // 4:3
            params1.height = (int)(displayWidth * 0.75f);
        }  else if(ratio.equals("16/9")) {

            // 16:9
            params1.height = (int) (displayWidth * 0.5625f);
        }else {
            params1.height = (int) (((float) originalHeight / originalWidth) * displayWidth);
        }
        // Landscape video spans the full width with its height set by its aspect. Portrait video
        // takes the full container height with its width set by its aspect, so the whole frame
        // stays visible.
        if(videoScale > 1) {
            // 应用参数到 View
            horizontalscrollView.setLayoutParams(params1);
            rl.height = (int) (((float) originalHeight / originalWidth) * displayWidth);
            rl.width = displayWidth;
        } else {
            scrollView.setLayoutParams(params1);
            float newWidth = ((float)originalWidth / originalHeight) * params1.height;
            rl.height = params1.height;
            rl.width = (int) newWidth;
        }

        mTextureView.setLayoutParams(rl);
        video_view2.setLayoutParams(rl);
    }
    /**
     * Crop mode sizes the container the same way as fill mode, but makes the video cover it so the
     * excess can be scrolled. For example, with ratio "1/1", displayWidth 1080 and a 1920x1080
     * video, the container is 1080x1080. The view becomes 1920x1080 and scrolls 840 px
     * horizontally.
     */
    private void cropMode(){
        // 创建 LayoutParams 对象
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // 设置对齐方式为居中
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 设置宽度和高度
        params.width = displayWidth;

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        if(TextUtils.isEmpty(ratio)){
            ratio = "9/16";
        }

        if(ratio.equals("1/1")) {
            // 1:1
            params.height = displayWidth;
        }else if(ratio.equals("3/4")) {
            // 3:4 (1:1.33)
            params.height = (int) (displayWidth * 1.3333334f);
        }  else if(ratio.equals("9/16")) {

            // 9:16 (1:1.77)
            params.height = (int) (displayWidth * 1.7777778f);
        }  else if(ratio.equals("4/3")) {
            // 4:3
            params.height = (int)(displayWidth * 0.75f);
        }  else if(ratio.equals("16/9")) {

            // 16:9
            params.height = (int) (displayWidth * 0.5625f);
        }else {
            params.height = (int) (((float) originalHeight / originalWidth) * displayWidth);
        }
        if(videoScale > 1) {
            // 应用参数到 View
            horizontalscrollView.setLayoutParams(params);
            float newWidth = ((float)originalWidth / originalHeight) * params.height;
            rl.height = params.height;
            rl.width = (int) newWidth;
        } else {
            scrollView.setLayoutParams(params);
            rl.height = (int) (((float) originalHeight / originalWidth) * displayWidth);
            rl.width = displayWidth;
        }

        mTextureView.setLayoutParams(rl);
        video_view2.setLayoutParams(rl);
    }

    @Override
    public void onClick(View v) {
        // Cancel returns an empty "outpath" with the same result code that a successful crop uses.
        if(v.getId() == R.id.cancel){
            Intent intent = new Intent();
            intent.putExtra("outpath", "");
            setResult(10023, intent);
            finish();
        }else if(v.getId() == R.id.tabMode) {
            // Mode switches are ignored during an encode, because the scroll offsets would no
            // longer match the running command.
            if(croping){
                return;
            }
            ImageView modeButton = (ImageView)v;
            if(modeType == 0){
                modeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.cut_ratio));
                modeType = 1;
                cropMode();
            }else {
                modeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.cut_normal));
                modeType = 0;
                fillMode();
            }

        }else if(v.getId() == R.id.check) {
            if(croping){
                return;
            }
            // Each manual confirm starts as a first attempt, which keeps the single
            // hardware-to-software retry available again.
            cropNum = 1;
            cropVideo(v);
        }
    }
    /**
     * Builds and starts the encode. The main branch is fill versus crop mode; within each, the
     * encoder is either the hardware default or a software codec, and the rate control is either a
     * bitrate or crf. The FFmpegKit failure callback calls it again directly, bypassing the
     * croping check in onClick.
     */
    private void cropVideo(View viewObj){
            long currentTime = System.currentTimeMillis(); // 当前时间
            if (currentTime - lastClickTime < CLICK_DELAY) {
                // 点击间隔小于指定时间，忽略点击事件
                return;
            }
            // Both bounds are in milliseconds, so duration is also in milliseconds.
            long min = clippingRangeView.getStartTime();
            long max = clippingRangeView.getEndTime();
            long duration = max - min;

            // maxtime is in seconds and 0 means no limit. For example, with maxtime 15, a 16000 ms
            // range exceeds 15000 and only shows the toast. lastClickTime is updated before this
            // check, so rejected taps also start the one-second debounce.
            long maxtime = this.getIntent().getIntExtra("maxtime",0);
            String maxTimeTip = this.getIntent().getStringExtra("maxTimeTip");
            if(TextUtils.isEmpty(maxTimeTip)){
                maxTimeTip = "裁剪视频时间最大不能超过" + maxtime + "秒";
            }
            // 记录最后一次点击时间
            lastClickTime = currentTime;
            if(duration > maxtime * 1000 && maxtime > 0){
                Toast.makeText(this, maxTimeTip, Toast.LENGTH_SHORT).show();
                return;
            }
            // 执行实际的按钮点击事件
            mediaPlayer.pause();
            int outHeight = this.getIntent().getIntExtra("outHeight",0);
            int outWidth = this.getIntent().getIntExtra("outWidth",0);
            // Defaults when extras are absent: 25 fps, GOP 5, codecs 0 (hardware encoder) and crf
            // 23.
            int framerate = this.getIntent().getIntExtra("framerate",25);
            int gop = this.getIntent().getIntExtra("gop",5);
            int codecs = this.getIntent().getIntExtra("codecs",0);
            int crf = this.getIntent().getIntExtra("crf",23);
            String quality = this.getIntent().getStringExtra("quality");
            String outVideoPath = this.getIntent().getStringExtra("outVideoPath");
            // The retry pass forces libx264 whatever the intent asked for.
            if(cropNum == 2){
                codecs = 1;
            }
            // codecs 1 selects libx264 and 2 selects libx265. Any other value leaves codec empty,
            // which selects the h264_mediacodec branches.
            String codec = "";
            if(codecs == 1){
                codec = "libx264";
            }else if(codecs == 2){
                codec = "libx265";
            }
            // Each quality name maps to a default crf. A crf outside 1 to 99 falls back to it, so
            // crf 0 with "hd" becomes 18.
            int defaultCrf = 23;
            switch (quality){
                case "ld":
                    defaultCrf = 28;
                    break;
                case "sd":
                    defaultCrf = 23;
                    break;
                case "hd":
                    defaultCrf = 18;
                    break;
                case "ssd":
                    defaultCrf = 15;
                    break;
            }
            if(crf <= 0 || crf >= 100){
                crf = defaultCrf;
            }

            // Fill mode scales the longer side to its output size, keeps the aspect with -1 on the
            // other side, then pads with centered black bars. For example, a 1920x1080 source with
            // 1080x1920 output becomes scale=1080:-1, giving 1080x608 with bars above and below. A
            // square source is scaled straight to outWidth by outHeight.
            if(modeType == 0){
                int scaleHeight = outHeight ;
                int scaleWidth = outWidth;
                if(videoScale > 1) {
                    scaleHeight = -1;
                }else if(videoScale < 1){
                    scaleWidth = -1;
                }
                // The hardware path always sets a bitrate: the intent's value gets a "-b:v "
                // prefix, otherwise a preset chosen from quality.
                if(TextUtils.isEmpty(codec)){
                    String bitrate = this.getIntent().getStringExtra("bitrate");
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality){
                            case "ld":
                                bitrate = "-b:v 1200k";
                                break;
                            case "sd":
                                bitrate = "-b:v 2500k";
                                break;
                            case "hd":
                                bitrate = "-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate = "-b:v 8000k";
                                break;
                        }
                    }else {
                        bitrate = "-b:v " + bitrate;
                    }


                    // Locale.US keeps the decimal point in the times, so a 2500 ms start becomes
                    // "2.500000". Both paths are quoted, audio is copied without re-encoding, and
                    // -y overwrites an existing output file.
                    command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            uri, min/1000f, duration/1000f, scaleWidth, scaleHeight, outWidth, outHeight, framerate, gop, bitrate, outVideoPath);
                }else {
                    // In the software branches, an explicit bitrate takes precedence over crf.
                    // libx265 output also gets the hvc1 tag.
                    String bitrateStr = this.getIntent().getStringExtra("bitrate");
                    if(!TextUtils.isEmpty(bitrateStr)){
                        bitrateStr = "-b:v " + bitrateStr;
                        if(codec.equals("libx265")){

                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f, scaleWidth, scaleHeight, outWidth, outHeight, framerate, gop, codec, bitrateStr, outVideoPath);
                        }else {

                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f, scaleWidth, scaleHeight, outWidth, outHeight, framerate, gop, codec, bitrateStr, outVideoPath);
                        }
                    }else if(codec.equals("libx265")){
                        command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                uri, min/1000f, duration/1000f, scaleWidth, scaleHeight, outWidth,outHeight,framerate, gop,codec, crf, outVideoPath);
                    }else {
                        command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                uri, min/1000f, duration/1000f, scaleWidth, scaleHeight, outWidth,outHeight,framerate, gop,codec, crf, outVideoPath);
                    }
                }

            }else {
                // Crop mode scales the shorter side to its output size so the frame covers the
                // output. It then crops at the offset the user scrolled to: horizontal for
                // landscape video, vertical for portrait.
                int scrollX = 0;
                int scrollY = 0;
                int scaleHeight = outHeight ;
                int scaleWidth = outWidth;
                if(videoScale > 1) {
                    scaleWidth = -1;
                    scrollX = horizontalscrollView.getScrollX();
                }else if(videoScale < 1){
                    scaleHeight = -1;
                    scrollY = scrollView.getScrollY();
                }
                // Without a resolution, one output side is recomputed from the ratio. For example,
                // a portrait source with ratio "9/16" and outWidth 720 gets outHeight 1280. A
                // landscape source keeps outHeight and derives the width. A square source ignores
                // the ratio and becomes outWidth by outWidth.
                if(TextUtils.isEmpty(resolution) && !TextUtils.isEmpty(ratio)){
                    String[] parts = ratio.split("/");
                    float widthRatio = Float.parseFloat(parts[0]);
                    float heightRatio = Float.parseFloat(parts[1]);
                    if(videoScale < 1){
                        outHeight = (int)(outWidth / (widthRatio / heightRatio));
                    }else if(videoScale > 1){
                        outWidth = (int)(outHeight * (widthRatio / heightRatio));
                    }else {
                        outHeight = outWidth;
                    }
                }
                // Converts the on-screen scroll offset into scaled-video pixels using the ratio of
                // the scaled side to the view's side. For example, a 1080 px tall view, outHeight
                // 720 and a 300 px scroll give an x offset of 200.
                if(scaleHeight > 0){
                    int oldHeight = mTextureView.getHeight();
                    scrollX = (int) (((float)scaleHeight/oldHeight) * scrollX);
                }
                if(scaleWidth > 0){
                    int oldWidth = mTextureView.getWidth();
                    scrollY = (int) (((float)scaleWidth/oldWidth) * scrollY);
                }

                // The hardware and software choices are made as in fill mode. Here the filter is
                // scale followed by crop=width:height:x:y.
                if(TextUtils.isEmpty(codec)){
                    String bitrate = this.getIntent().getStringExtra("bitrate");
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality){
                            case "ld":
                                bitrate = "-b:v 1200k";
                                break;
                            case "sd":
                                bitrate = "-b:v 2500k";
                                break;
                            case "hd":
                                bitrate = "-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate = "-b:v 8000k";
                                break;
                        }
                    }else {
                        bitrate = "-b:v " + bitrate;
                    }
                    command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            uri, min/1000f, duration/1000f, scaleWidth, scaleHeight,outWidth, outHeight, scrollX, scrollY, framerate, gop, bitrate,outVideoPath);
                }else {
                    String bitrateStr = this.getIntent().getStringExtra("bitrate");
                    if(TextUtils.isEmpty(bitrateStr)){
                        if(codec.equals("libx265")){
                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f,scaleWidth, scaleHeight,outWidth, outHeight, scrollX, scrollY, framerate, gop,codec, crf,outVideoPath);

                        }else {
                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f, scaleWidth, scaleHeight,outWidth, outHeight, scrollX, scrollY, framerate, gop,codec, crf,outVideoPath);
                        }
                    }else {
                        bitrateStr = "-b:v " + bitrateStr;
                        if(codec.equals("libx265")){
                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f, scaleWidth, scaleHeight,outWidth, outHeight, scrollX, scrollY, framerate, gop, codec, bitrateStr,outVideoPath);
                        }else {
                            command = String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    uri, min/1000f, duration/1000f,scaleWidth, scaleHeight,outWidth, outHeight, scrollX, scrollY, framerate, gop,codec, bitrateStr,outVideoPath);
                        }
                    }
                }
            }

            // Progress starts at 5 and the flag is set before the encode begins, so no second tap,
            // scroll or mode change can slip in while it runs.
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress(5);
            croping = true;
            clippingRangeView.setDisable(true);
        // Final copies that the callbacks can capture, because outHeight, outWidth and codecs may
        // have been reassigned above.
        final int finalOutHeight = outHeight;
        final int finalOutWidth = outWidth;
        final int finalCodecs = codecs;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // executeAsync returns at once. UI changes from the callbacks go through
                    // runOnUiThread.
                    FFmpegKit.executeAsync(command , new FFmpegSessionCompleteCallback() {
                        @Override
                        public void apply(FFmpegSession session) {
                            // On success, the result carries the output path, the range length in
                            // milliseconds and the final output size.
                            if(session.getReturnCode().getValue() == ReturnCode.SUCCESS){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressView.setProgress(100);
                                    }
                                });
                                Intent intent = new Intent();
                                intent.putExtra("outpath", outVideoPath);
                                intent.putExtra("duration",duration);
                                intent.putExtra("outHeight", finalOutHeight);
                                intent.putExtra("outWidth", finalOutWidth);
                                setResult(10023, intent);
                                finish();
                            }else {
                                // 硬件编码失败时改用 libx264 重试一次
                                if(cropNum == 1 && finalCodecs == 0){
                                    cropNum = 2;
                                    lastClickTime = 0;
                                    cropVideo(viewObj);
                                    return;
                                }
                                // Any other failure ends the encode: a toast is shown, the
                                // progress view is hidden, and scrolling and the clipping view are
                                // enabled again.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(VideoCropActivity.this, "~裁剪视频出错了~", Toast.LENGTH_SHORT).show();
                                        progressView.setVisibility(View.GONE);
                                        croping = false;
                                        clippingRangeView.setDisable(false);
                                    }
                                });
                            }
                        }
                    }, new LogCallback() {
                        @Override
                        public void apply(Log log) {
                            // Each log line is passed on with the range length so progress can be
                            // computed from ffmpeg's time= field.
                            updateCropProgress(log.getMessage(), duration);
                        }
                    }, new StatisticsCallback() {
                        @Override
                        public void apply(Statistics statistics) {
                        }
                    });
                }catch (Exception e){}
            }
        }).start();
    }

    /**
     * Only lines containing both "frame=" and "time=" and no "N/A" are used. Progress is the
     * encoded time in ms divided by duration + 1000. For example, time=00:00:05.00 with a 9000 ms
     * range gives 5000/10000, or 50%. Values over 100 are capped.
     */
    private void updateCropProgress(String message, long duration){
        int indexFrame = message.indexOf("frame=");
        int indexMsg = message.indexOf("time=");
        int indexN = message.indexOf("N/A");
        if (indexFrame >= 0 && (indexMsg > 0) && (indexN < 0)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String timeString = extractTime(message);
                    double progress = (convertTimeToSeconds(timeString) * 1000.0) / (duration + 1000);
                    if(progress*100 > 100){
                        progressView.setProgress(100);

                    }else {
                        progressView.setProgress((int)(progress*100));
                    }
                }
            });
        }
    }
    /**
     * Returns the first run of digits, colons and dots after "time=", or null if there is none.
     */
    private static String extractTime(String str) {
        // 使用正则表达式提取时间部分
        Pattern pattern = Pattern.compile("time=([0-9:.]+)");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    /**
     * Expects hours:minutes:seconds. For example, "00:01:02.50" gives 0 + 60 + 2.5 = 62.5.
     */
    private static double convertTimeToSeconds(String timeString) {
        String[] parts = timeString.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return (hours * 3600) + (minutes * 60) + seconds;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes only when no encode is running, so the preview stays paused while
        // ffmpeg works.
        if(!croping){
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FFmpegKit.cancel() with no argument cancels every running session, including an
        // automatic retry that may still be in progress.
        if(croping){
            FFmpegKit.cancel();
        }
        // The 10 ms runnable is removed before the player is released, so updateProgress stops
        // being scheduled before the player goes away.
        handler.removeCallbacks(updateProgressRunnable);
        mediaPlayer.pause();
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy();
    }
}
