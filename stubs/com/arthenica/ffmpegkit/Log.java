/*
 * Stand-in for FFmpegKit's Log: one line that Debian's `ffmpeg` program printed.
 */
package com.arthenica.ffmpegkit;

public class Log {

    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
