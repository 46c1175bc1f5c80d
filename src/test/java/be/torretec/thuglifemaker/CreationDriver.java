package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.VideoView;

import be.torretec.thuglifemaker.helper.CreationSteps;
import be.torretec.thuglifemaker.helper.Helper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Walks the creation screen as a user does, with the host standing in for the phone's media. */
public final class CreationDriver {

    private CreationDriver() {
    }

    /** Lets the host's media readers know a file's length, as the phone's would. */
    public static void registerMedia(String path, int durationMs) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Opens the creation screen on the video, keeps startMs..endMs and waits for the thug moment. */
    public static CreateVideoActivity trimmed(File video, int durationMs, int startMs, int endMs) throws Exception {
        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateVideoActivity.class)
                        .putExtra(CreateVideoActivity.EXTRA_VIDEO_PATH, video.getAbsolutePath())).setup().get();
        registerMedia(video.getAbsolutePath(), durationMs);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.trimSeekBar);
        bar.setProgress(startMs);
        activity.findViewById(R.id.setStartBtn).performClick();
        bar.setProgress(endMs);
        activity.findViewById(R.id.setEndBtn).performClick();
        activity.findViewById(R.id.trimNextBtn).performClick();
        waitForStep(activity, CreationSteps.CHOOSING_THUGMOMENT);
        return activity;
    }

    /** From the thug moment to the choices, with the standard sounds' lengths known. */
    public static CreateVideoActivity customizing(File video, int durationMs, int startMs, int endMs) throws Exception {
        registerMedia(Helper.getSoundsFolderPath(RuntimeEnvironment.getApplication()) + "big_boss.mp3", 6000);
        registerMedia(Helper.getSoundsFolderPath(RuntimeEnvironment.getApplication()) + "gangsta_beat.mp3", 8000);
        CreateVideoActivity activity = trimmed(video, durationMs, startMs, endMs);
        activity.findViewById(R.id.momentNextBtn).performClick();
        assertEquals(CreationSteps.CUSTOMIZATION, activity.getStep());
        return activity;
    }

    /** Taps Create and gives the service intent that the activity started. */
    public static Intent create(CreateVideoActivity activity) {
        activity.findViewById(R.id.createBtn).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the service as the host does, then delivers what it broadcast. */
    public static void runService(Intent intent) {
        Robolectric.buildIntentService(CreateVideoIntentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForStep(CreateVideoActivity activity, CreationSteps step) throws InterruptedException {
        long until = System.currentTimeMillis() + 60000;
        while (activity.getStep() != step && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(step, activity.getStep());
    }
}
