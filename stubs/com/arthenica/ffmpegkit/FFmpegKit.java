/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry here serves: it runs Debian's
 * `ffmpeg` program with the command, on a worker thread, and reports as FFmpegKit's callbacks do.
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {

    private static final Set<FFmpegSession> running = ConcurrentHashMap.newKeySet();

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        List<String> arguments = new ArrayList<>();
        arguments.add("ffmpeg");
        arguments.addAll(split(command));
        FFmpegSession session = new FFmpegSession();
        running.add(session);
        // The statistics callback is ignored here, whereas FFmpegKit passes progress statistics to
        // it while the command runs.
        new Thread(() -> {
            int code = run(session, arguments, logCallback);
            running.remove(session);
            // A cancelled session never reaches the complete callback in this stub, whereas
            // FFmpegKit still calls it with the cancel return code.
            if (!session.isCancelled()) {
                session.setReturnCode(new ReturnCode(code));
                completeCallback.apply(session);
            }
        }).start();
        return session;
    }

    /** Ends every running session; a cancelled session reports nothing more. */
    public static void cancel() {
        for (FFmpegSession session : running) {
            session.cancel();
        }
    }

    private static int run(FFmpegSession session, List<String> arguments, LogCallback logCallback) {
        try {
            Process process = session.start(new ProcessBuilder(arguments).redirectErrorStream(true));
            if (process == null) {
                return -1; // cancelled before it started; nothing is reported
            }
            Reader output = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            for (int c = output.read(); c != -1; c = output.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    logCallback.apply(new Log(line.toString()));
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                logCallback.apply(new Log(line.toString()));
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            logCallback.apply(new Log(e.toString()));
            return 1;
        }
    }

    /** Splits as a shell would: white space separates, double quotes group and are dropped. */
    static List<String> split(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            // Only double quotes group words here, whereas FFmpegKit's own argument parsing also
            // groups on single quotes.
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
