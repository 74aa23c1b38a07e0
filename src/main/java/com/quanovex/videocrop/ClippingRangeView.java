/*
 * Lets the user pick a start and end time by dragging two handles on a timeline, and keeps a
 * looping MediaPlayer preview inside that range. setIntentData must run before setMediaPlayer,
 * because the optional maximum length caps the initial end time there. updateProgress is meant to
 * be called repeatedly during playback and seeks back to the start whenever playback leaves the
 * range. Times map linearly to x across the width minus one handle width on each side, and each
 * drag move refreshes the duration label.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 时间轴上的裁剪区间：拖动左右两个把手选择起止时间（毫秒），预览只在区间内循环播放。
 */
public class ClippingRangeView extends View {

    /**
     * The current touch is dragging no handle, the start handle or the end handle.
     */
    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint headPaint = new Paint();
    /**
     * Each handle sits outside the range it bounds: the start handle to the left of the start x,
     * the end handle to the right of the end x.
     */
    private final float handleWidth;
    private MediaPlayer mediaPlayer;
    private TextView durationText;
    private long maxTime = 0;
    private long duration = 0;
    private long startTime = 0;
    private long endTime = 0;
    private int dragging = NONE;
    private boolean disable = false;

    public ClippingRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleWidth = 12 * density;
        framePaint.setColor(Color.parseColor("#FFD600"));
        framePaint.setStrokeWidth(3 * density);
        shadePaint.setColor(Color.parseColor("#99000000"));
        headPaint.setColor(Color.WHITE);
        headPaint.setStrokeWidth(2 * density);
    }

    public void setCropFrameColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            framePaint.setColor(Color.parseColor(color));
            invalidate();
        }
    }

    public void setIntentData(Intent intent) {
        // The extra is in whole seconds; 0 or absent means there is no cap.
        maxTime = intent.getIntExtra("maxtime", 0) * 1000L;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer, TextView durationText) {
        this.mediaPlayer = mediaPlayer;
        this.durationText = durationText;
        mediaPlayer.setLooping(true);
        duration = mediaPlayer.getDuration();
        startTime = 0;
        // For a 10000 ms video with maxtime 2, endTime starts at 2000; without maxtime it is the
        // whole duration.
        endTime = maxTime > 0 ? Math.min(duration, maxTime) : duration;
        showDuration();
    }

    public void updateProgress() {
        if (mediaPlayer == null) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        // Looping is skipped while a handle is dragged, so the seeks that show the dragged
        // handle's frame are not undone. A position before startTime also jumps to the start.
        if (dragging == NONE && mediaPlayer.isPlaying() && (position >= endTime || position < startTime)) {
            mediaPlayer.seekTo((int) startTime);
        }
        invalidate();
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    private void showDuration() {
        DecimalFormat df = new DecimalFormat("#.##");
        // A range of 2000..6000 ms shows "4s" and 3500 ms shows "3.5s". The decimal separator
        // follows the default locale.
        durationText.setText(df.format((endTime - startTime) / 1000f) + "s");
    }

    private float xOf(long time) {
        // Math.max(duration, 1) avoids dividing by zero before the duration is known. On a 288 px
        // view with 12 px handles, 5000 of 10000 ms maps to 12 + 264 * 0.5 = 144.
        return handleWidth + (getWidth() - 2 * handleWidth) * time / Math.max(duration, 1);
    }

    private long timeOf(float x) {
        // This is the inverse of xOf, clamped to 0..duration, so a drag past either end pins the
        // time to that end.
        float fraction = (x - handleWidth) / (getWidth() - 2 * handleWidth);
        return (long) (Math.max(0, Math.min(1, fraction)) * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disable || mediaPlayer == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distances are measured to the handle centres, which lie half a handle width
                // outside the range edges.
                float toStart = Math.abs(x - (xOf(startTime) - handleWidth / 2));
                float toEnd = Math.abs(x - (xOf(endTime) + handleWidth / 2));
                // A touch farther than 1.5 handle widths from both handles is not consumed, so it
                // goes on to the views beneath.
                if (Math.min(toStart, toEnd) > handleWidth * 1.5f) {
                    return false;
                }
                // A tie goes to the start handle.
                dragging = toStart <= toEnd ? START : END;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == START) {
                    startTime = Math.min(timeOf(x), endTime - 1);
                    mediaPlayer.seekTo((int) startTime);
                } else if (dragging == END) {
                    endTime = Math.max(timeOf(x), startTime + 1);
                    mediaPlayer.seekTo((int) endTime);
                }
                showDuration();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setMediaPlayer has supplied a positive duration.
        if (duration <= 0) {
            return;
        }
        float left = xOf(startTime);
        float right = xOf(endTime);
        float height = getHeight();
        // Shade covers everything outside the two handles.
        canvas.drawRect(0, 0, left - handleWidth, height, shadePaint);
        canvas.drawRect(right + handleWidth, 0, getWidth(), height, shadePaint);
        canvas.drawRect(left - handleWidth, 0, left, height, framePaint);
        canvas.drawRect(right, 0, right + handleWidth, height, framePaint);
        canvas.drawLine(left, 0, right, 0, framePaint);
        canvas.drawLine(left, height, right, height, framePaint);
        if (mediaPlayer != null) {
            // The playhead is a white vertical line at the player's current position.
            float head = xOf(mediaPlayer.getCurrentPosition());
            canvas.drawLine(head, 0, head, height, headPaint);
        }
    }
}
