/*
 * Stand-in for FFmpegKit's Statistics; the stand-in FFmpegKit reports progress through log lines only.
 */
package com.arthenica.ffmpegkit;

public class Statistics {
}
