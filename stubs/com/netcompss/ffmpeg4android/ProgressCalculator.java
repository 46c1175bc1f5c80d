/*
 * Stand-in for the ffmpeg4android library's ProgressCalculator (no registry serves it): the
 * running command's progress in percent, from the input's "Duration:" and ffmpeg's latest "time="
 * in the log; 100 once the log has its status line. Each reading takes the duration from the log
 * it reads, which is the current command's, so no command's progress uses another's length.
 */
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private final String mLogPath;

    public ProgressCalculator(String logPath) {
        mLogPath = logPath;
    }

    public int calcProgress() {
        String log;
        try {
            log = new String(Files.readAllBytes(new File(mLogPath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return 0;
        }
        if (log.contains("Transcoding Status:")) {
            return 100;
        }
        Matcher duration = DURATION.matcher(log);
        if (!duration.find()) {
            return 0;
        }
        double durationSeconds = seconds(duration);
        Matcher time = TIME.matcher(log);
        double done = -1;
        while (time.find()) {
            done = seconds(time);
        }
        if (done <= 0 || durationSeconds <= 0) {
            return 0;
        }
        return (int) Math.min(99, Math.max(1, Math.round(done * 100 / durationSeconds)));
    }

    /** Nothing to forget: each reading takes the duration from the log it reads. */
    public void initCalcParamsForNextInter() {
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
