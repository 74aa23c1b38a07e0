/*
 * Stand-in for FFmpegKit's StatisticsCallback (the stand-in never calls it).
 */
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {

    void apply(Statistics statistics);
}
