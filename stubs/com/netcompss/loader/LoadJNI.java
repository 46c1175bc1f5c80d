/*
 * Stand-in for the ffmpeg4android library's LoadJNI (no registry serves it): runs Debian's ffmpeg
 * program with the command's arguments, writes its whole output to the work folder's vk.log as it
 * comes and ends the log with the status line that GeneralUtils.getReturnCodeFromLog reads.
 */
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class LoadJNI {

    private volatile Process mProcess;

    /**
     * Blocks until ffmpeg ends. A failing command shows in the log's status line; this throws
     * only when ffmpeg can't be started at all (e.g. a missing argument).
     */
    public void run(String[] cmd, String workFolder, Context ctx) throws IOException, InterruptedException {
        File log = new File(workFolder, "vk.log");
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(cmd))
                .directory(new File(workFolder))
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectOutput(ProcessBuilder.Redirect.to(log));
        Process process = builder.start();
        mProcess = process;
        int exitCode;
        try {
            exitCode = process.waitFor();
        } finally {
            mProcess = null;
        }
        try (Writer writer = new FileWriter(log, true)) {
            writer.write(exitCode == 0 ? "\nTranscoding Status: Finished OK\n" : "\nTranscoding Status: Failed\n");
        }
    }

    /** Ends the running ffmpeg, if any. */
    public void fExit(Context ctx) {
        Process process = mProcess;
        if (process != null) {
            process.destroy();
        }
    }
}
