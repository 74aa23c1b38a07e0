/*
 * Stand-in for FFmpegKit's FFmpegSessionCompleteCallback: takes the session once ffmpeg has ended.
 */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {

    void apply(FFmpegSession session);
}
