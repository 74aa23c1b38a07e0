/*
 * Stand-in for FFmpegKit's ReturnCode: the exit code of Debian's `ffmpeg` program.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {

    public static final int SUCCESS = 0;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
