/*
 * Shows a strip of ten thumbnails taken at evenly spaced times of a video. While it is touched, it
 * paints the thumbnail under the finger onto a preview TextureView and clears the preview when the
 * finger lifts. setVideoPath starts a background thread that fills the shared frames array slot by
 * slot and asks for a redraw after each frame. onDestroy stops further extraction and drops the
 * bitmaps, and onDraw skips slots that are still empty.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.util.Arrays;

/**
 * 视频帧条：在工作线程里沿视频等距取帧并排显示；手指按住时把指下的那一帧画到预览 TextureView 上。
 */
public class VideoSliceSeekBar extends View {

    private static final int FRAME_COUNT = 10;

    /**
     * The extraction thread writes this array and the UI thread reads it. A slot stays null until
     * its frame arrives, or for good if extraction fails.
     */
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    private final Rect slot = new Rect();
    private TextureView previewView;
    /**
     * Volatile so the extraction loop sees the flag set by onDestroy and stops between frames.
     */
    private volatile boolean destroyed = false;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(final String path, TextureView previewView) {
        this.previewView = previewView;
        // Non-opaque, so the cleared canvas lets what lies behind the preview show through.
        previewView.setOpaque(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The metadata duration is in milliseconds, while getFrameAtTime takes
                    // microseconds. A missing value yields 0, and no frames are taken.
                    long durationUs = length == null ? 0 : Long.parseLong(length) * 1000;
                    for (int i = 0; i < FRAME_COUNT && !destroyed && durationUs > 0; i++) {
                        // For a 10 s video, frame i is at i seconds (0, 1,000,000 us, ...,
                        // 9,000,000 us); the very end is never sampled. OPTION_CLOSEST_SYNC takes
                        // the nearest sync frame.
                        frames[i] = retriever.getFrameAtTime(durationUs * i / FRAME_COUNT,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        postInvalidate();
                    }
                } catch (RuntimeException e) {
                    // A bad path or unreadable file ends extraction, keeping whatever frames were
                    // already stored.
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    public void onDestroy() {
        destroyed = true;
        Arrays.fill(frames, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = frames[i];
            if (frame != null) {
                // Integer math splits the width into ten slots; at 288 px, slot 3 spans 86 to 115.
                slot.set(getWidth() * i / FRAME_COUNT, 0, getWidth() * (i + 1) / FRAME_COUNT, getHeight());
                canvas.drawBitmap(frame, null, slot, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (previewView == null) {
            return false;
        }
        int action = event.getActionMasked();
        // lockCanvas can return null when no surface is ready; the touch is still consumed.
        Canvas canvas = previewView.lockCanvas();
        if (canvas == null) {
            return true;
        }
        // The clear comes first so each event replaces the previous frame. On up or cancel only
        // the clear is posted, which leaves the preview transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            // On a 288 px bar, x = 100 gives index 3. Clamping makes moves past either edge show
            // the first or last frame.
            int index = (int) (event.getX() * FRAME_COUNT / getWidth());
            Bitmap frame = frames[Math.max(0, Math.min(FRAME_COUNT - 1, index))];
            if (frame != null) {
                canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        }
        previewView.unlockCanvasAndPost(canvas);
        return true;
    }
}
