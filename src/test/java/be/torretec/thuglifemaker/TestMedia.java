/*
 * Creates and inspects media files for tests by running the ffmpeg and ffprobe command-line tools
 * as child processes. The file makers build an argument list and hand it to run, which checks that
 * the output file exists. probe and pixel read values back. All of them go through output, which
 * starts the process, collects stdout and stderr together and waits for the exit. An I/O failure
 * or an interruption becomes an AssertionError, so the calling test fails at that point.
 */
package be.torretec.thuglifemaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media for the tests, made with Debian's ffmpeg. */
public final class TestMedia {

    private TestMedia() {
    }

    /** A colour-bars video of the given size and length, with a tone when withAudio. */
    public static File video(File file, int seconds, String size, boolean withAudio) {
        // -y overwrites an existing file, and the lavfi input synthesises a test pattern; with
        // size 160x120 and 2 seconds it yields 60 frames at rate 30.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=30:duration=" + seconds));
        if (withAudio) {
            // A second lavfi input adds a sine tone of the same length, encoded as AAC.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=300:duration=" + seconds, "-c:a", "aac"));
        }
        // The output path goes last, after all the options.
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", file.getAbsolutePath()));
        return run(cmd, file);
    }

    /** ffmpeg's output file for the given arguments. */
    public static File ffmpeg(File file, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(file.getAbsolutePath());
        return run(cmd, file);
    }

    /** A tone of the given length. */
    public static File audio(File file, int seconds) {
        return run(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=500:duration=" + seconds, file.getAbsolutePath()), file);
    }

    /** ffprobe's value of one entry, e.g. "format=duration" or "stream=width". */
    public static String probe(File file, String entry, String streams) {
        return output(Arrays.asList("ffprobe", "-v", "error", "-select_streams", streams, "-show_entries", entry,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath())).trim();
    }

    /** The RGB of one pixel of the frame at the given second. */
    public static int[] pixel(File video, double second, int x, int y) {
        // The raw pixel goes to a fixed name next to the video, so each call reuses and overwrites
        // the same file.
        File png = new File(video.getParentFile(), "probe_pixel.rgb");
        // -ss before -i seeks in the input, and crop=1:1:x:y keeps a single pixel, so the raw
        // rgb24 output is exactly three bytes.
        run(Arrays.asList("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(second), "-i", video.getAbsolutePath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", png.getAbsolutePath()), png);
        try {
            byte[] rgb = java.nio.file.Files.readAllBytes(png.toPath());
            // & 0xff turns Java's signed bytes into values from 0 to 255.
            return new int[]{rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff};
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static File run(List<String> cmd, File result) {
        output(cmd);
        // Success is judged by the output file being present, not by ffmpeg's exit code.
        if (!result.exists()) {
            throw new AssertionError("ffmpeg made no " + result);
        }
        return result;
    }

    private static String output(List<String> cmd) {
        try {
            // Merging stderr into stdout and reading the stream fully before waitFor keeps the
            // child from blocking on a full pipe.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
