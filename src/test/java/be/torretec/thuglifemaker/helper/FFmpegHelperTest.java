/*
 * Tests FFmpegHelper against real ffmpeg runs. It covers running a command with progress and saved
 * task info, reading video size, aspect and rotation from ffmpeg's log, stopping a running
 * command, and posting an error report after a failure. A subclass of CreateVideoActivity counts
 * the processing callbacks. setUp makes a 4 s input clip and builds that activity with the clip's
 * path. runWhileLooping runs executeCommand on a worker thread while it keeps idling the main
 * looper, so that work the helper posts to the main thread gets to run.
 */
package be.torretec.thuglifemaker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import be.torretec.thuglifemaker.CreateVideoActivity;
import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.TestMedia;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FFmpegHelperTest {

    /** The creation screen, counting what FFmpegHelper tells it. */
    public static class ListeningActivity extends CreateVideoActivity {
        /**
         * Incremented before delegating to the real screen, so the screen still reacts to each
         * call.
         */
        int processingCalls;

        @Override
        public void onFfmpegProcessing(boolean isFfmpegProcessing, boolean isIndeterminateProgress, boolean isZoompanFilterIncluded) {
            processingCalls++;
            super.onFfmpegProcessing(isFfmpegProcessing, isIndeterminateProgress, isZoompanFilterIncluded);
        }
    }

    private ListeningActivity mActivity;
    private File mVideo;

    @Before
    public void setUp() {
        mVideo = TestMedia.video(new File(Helper.getTempFolderPath(), "input.mp4"), 4, "320x240", true);
        mActivity = Robolectric.buildActivity(ListeningActivity.class,
                new Intent().putExtra(CreateVideoActivity.EXTRA_VIDEO_PATH, mVideo.getAbsolutePath())).setup().get();
    }

    /** Runs the command on a worker thread while the main looper goes on, as in the app. */
    private boolean runWhileLooping(final String[] cmd, final ProgressBar bar, String task, Runnable during) throws Exception {
        // A one-element array lets the lambda pass the result back, since captured locals must be
        // effectively final.
        final boolean[] result = new boolean[1];
        Thread worker = new Thread(() -> result[0] = Helper.ffmpegHelper.executeCommand(mActivity.getApplicationContext(), cmd, bar, true, task));
        worker.start();
        // Stops waiting after 30 s of wall time; the assertion below then fails if the worker is
        // still running.
        long until = System.currentTimeMillis() + 30000;
        while (worker.isAlive() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            // Each round sleeps 100 ms and advances the paused main looper by the same 100 ms,
            // keeping posted progress updates roughly in step with the worker.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (during != null) {
                during.run();
            }
        }
        worker.join(1000);
        assertFalse("ffmpeg still running", worker.isAlive());
        // Idles 2 s more so that main-thread work posted at the end of the command has run before
        // results are checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return result[0];
    }

    @Test
    public void executeCommandRunsFfmpegAndMovesTheProgressBar() throws Exception {
        ProgressBar bar = (ProgressBar) mActivity.findViewById(R.id.trimProgressBar);
        File out = new File(Helper.getTempFolderPath(), "out.mp4");
        final int[] seen = new int[1];
        // -re reads the input at its native rate, so the 4 s clip takes about 4 s and the loop can
        // see the bar at values in between.
        String[] cmd = {"ffmpeg", "-y", "-re", "-i", mVideo.getAbsolutePath(), "-c:v", "mpeg4", out.getAbsolutePath()};

        // The during-probe keeps the highest progress value seen while the command runs.
        assertTrue(runWhileLooping(cmd, bar, "convertTask", () -> seen[0] = Math.max(seen[0], bar.getProgress())));

        assertTrue(out.length() > 0);
        // The helper stores the last task name and command in the "Ffmpeg" preferences.
        SharedPreferences prefs = mActivity.getSharedPreferences("Ffmpeg", 0);
        assertEquals("convertTask", prefs.getString("latest_task", null));
        assertTrue(prefs.getString("latest_cmd", "").endsWith(out.getAbsolutePath()));
        // A value strictly between 0 and 10000 shows the bar was seen partway, not only empty or
        // full.
        assertTrue("bar moved: " + seen[0], seen[0] > 0 && seen[0] < 10000);
        assertTrue(mActivity.processingCalls > 0);
    }

    @Test
    public void videoMetadataReadsSizeAspectAndRotationFromTheLog() throws Exception {
        // "320x240 [SAR 2:1 DAR 8:3]"
        File avi = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "sar.avi"),
                "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1", "-vf", "setsar=2/1", "-c:v", "mpeg4");
        // The size and aspect come from the stream line of ffmpeg's log: 320x240 with SAR 2:1
        // gives DAR 640:240, reduced to 8:3.
        Bundle meta = Helper.ffmpegHelper.getVideoMetadata(mActivity, avi.getAbsolutePath());
        assertEquals(320, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.WIDTH));
        assertEquals(240, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.HEIGHT));
        assertEquals("2:1", meta.getString(FFmpegHelper.FFmpegVideoMetadata.SAR));
        assertEquals("8:3", meta.getString(FFmpegHelper.FFmpegVideoMetadata.DAR));

        // "176x144, SAR 1:1 DAR 11:9"
        File y4m = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "plain.y4m"),
                "-f", "lavfi", "-i", "testsrc=size=176x144:duration=1", "-pix_fmt", "yuv420p");
        // With SAR 1:1 the DAR is 176:144, reduced to 11:9.
        meta = Helper.ffmpegHelper.getVideoMetadata(mActivity, y4m.getAbsolutePath());
        assertEquals(176, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.WIDTH));
        assertEquals(144, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.HEIGHT));
        assertEquals("11:9", meta.getString(FFmpegHelper.FFmpegVideoMetadata.DAR));

        // a phone's portrait clip: "displaymatrix: rotation of 90.00 degrees" under its stream line
        File stored = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "stored.mp4"),
                "-f", "lavfi", "-i", "testsrc=size=640x360:duration=1", "-pix_fmt", "yuv420p");
        // -c copy rewrites only the container and adds the rotate tag; the stored frames stay
        // 640x360, so the width reads 640 and the rotation 90.
        File portrait = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "portrait.mp4"),
                "-i", stored.getAbsolutePath(), "-c", "copy", "-metadata:s:v:0", "rotate=90");
        meta = Helper.ffmpegHelper.getVideoMetadata(mActivity, portrait.getAbsolutePath());
        assertEquals(640, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.WIDTH));
        assertEquals(90, meta.getInt(FFmpegHelper.FFmpegVideoMetadata.ROTATION));
    }

    @Test
    public void stopProcessingEndsARunningCommand() throws Exception {
        // 30 s without audio, read at -re speed, so the command would run about 30 s if nothing
        // stopped it.
        File longVideo = TestMedia.video(new File(Helper.getTempFolderPath(), "long.mp4"), 30, "160x120", false);
        String[] cmd = {"ffmpeg", "-y", "-re", "-i", longVideo.getAbsolutePath(), new File(Helper.getTempFolderPath(), "stopped.mp4").getAbsolutePath()};
        long start = System.currentTimeMillis();
        final boolean[] stopped = new boolean[1];
        runWhileLooping(cmd, null, "longTask", () -> {
            // Stops once, after 1.5 s; the test passes if everything has ended within 10 s, well
            // before the clip's natural end.
            if (!stopped[0] && System.currentTimeMillis() - start > 1500) {
                Helper.ffmpegHelper.stopProcessing(mActivity.getApplicationContext());
                stopped[0] = true;
            }
        });
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void failingCommandPostsAnErrorReport() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Routes plain HTTP through the mock server as a proxy, so the report's full target
        // appears in the request line.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            String[] cmd = {"ffmpeg", "-y", "-i", "/no/such/input.mp4", new File(Helper.getTempFolderPath(), "x.mp4").getAbsolutePath()};
            // A missing input makes ffmpeg fail, so executeCommand returns false and the helper
            // sends a report.
            assertFalse(runWhileLooping(cmd, null, "failingTask", null));

            RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
            assertNotNull("no report posted", request);
            assertEquals("POST http://stats.example/stats/feedback2.php HTTP/1.1", request.getRequestLine());
            // The body is JSON holding the task name, the command, the log text as feedback and
            // the app version.
            JSONObject report = new JSONObject(request.getBody().readUtf8());
            assertEquals("ffmpeg_transcoding_error", report.getString("name"));
            assertEquals("failingTask", report.getString("task_name"));
            assertTrue(report.getString("command").contains("/no/such/input.mp4"));
            assertTrue(report.getString("feedback").contains("No such file or directory"));
            assertTrue(report.getString("feedback").contains("Transcoding Status: Failed"));
            assertEquals("1.0 (1)", report.getString("app_version"));
        } finally {
            // the proxy stays on this machine: later reports find nothing listening there
            server.shutdown();
        }
    }
}
