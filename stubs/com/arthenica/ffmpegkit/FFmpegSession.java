/*
 * Stand-in for FFmpegKit's FFmpegSession: one run of Debian's `ffmpeg` program (see FFmpegKit).
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;

public class FFmpegSession {

    private Process process;
    private boolean cancelled;
    private ReturnCode returnCode;

    synchronized Process start(ProcessBuilder builder) throws IOException {
        if (!cancelled) {
            process = builder.start();
        }
        return process;
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
