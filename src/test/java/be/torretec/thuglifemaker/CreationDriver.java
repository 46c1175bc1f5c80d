/*
 * Static helpers that drive the creation screen as a user does, on Robolectric. Media lengths are
 * registered in Robolectric's shadow MediaPlayer and MediaMetadataRetriever so the app can read
 * durations of files the host cannot play. trimmed opens the activity, fires the VideoView's
 * prepared callback and sets the trim, and customizing builds on it to reach the choices step.
 * create then returns the service intent that runService executes. step works out the current step
 * from which section is visible, and touch builds MotionEvent sequences for drags and pinches.
 */
package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private CreationDriver() {
    }

    /** Lets the host's media readers know a file's length, as the phone's would. */
    public static void registerMedia(String path, int durationMs) throws Exception {
        // Both registries are filled, so either reader the app uses gets the length; the retriever
        // returns it as a string of milliseconds such as "6000".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Opens the creation screen on the video, keeps startMs..endMs and waits for the thug moment. */
    public static CreateVideoActivity trimmed(File video, int durationMs, int startMs, int endMs) throws Exception {
        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateVideoActivity.class)
                        .putExtra(CreateVideoActivity.EXTRA_VIDEO_PATH, video.getAbsolutePath())).setup().get();
        // Registered before the player below is prepared, so that player reports durationMs.
        registerMedia(video.getAbsolutePath(), durationMs);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        // The host never prepares the VideoView itself, so a shadow player on the same file is
        // handed to the view's own prepared listener.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.trimSeekBar);
        // The seek bar's progress is in milliseconds; each value is set before its button records
        // it.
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
        // The two standard sounds are registered at 6000 and 8000 ms before the activity exists.
        registerMedia(Helper.getSoundsFolderPath(RuntimeEnvironment.getApplication()) + "big_boss.mp3", 6000);
        registerMedia(Helper.getSoundsFolderPath(RuntimeEnvironment.getApplication()) + "gangsta_beat.mp3", 8000);
        CreateVideoActivity activity = trimmed(video, durationMs, startMs, endMs);
        activity.findViewById(R.id.momentNextBtn).performClick();
        // The moment step's Next switches to the choices step synchronously, so no polling is
        // needed here.
        assertEquals(CreationSteps.CUSTOMIZATION, step(activity));
        return activity;
    }

    /** Taps Create and gives the service intent that the activity started. */
    public static Intent create(CreateVideoActivity activity) {
        activity.findViewById(R.id.createBtn).performClick();
        // Pops the most recent started-service intent; calling create twice without a click in
        // between would not return the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the service as the host does, then delivers what it broadcast. */
    public static void runService(Intent intent) {
        // Creates the service and starts it with start id 1, then idles the main looper so its
        // broadcasts reach the activity.
        Robolectric.buildIntentService(CreateVideoIntentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step the screen shows: the one whose section is visible. */
    public static CreationSteps step(CreateVideoActivity activity) {
        // The sections' order must match the declaration order of CreationSteps, since index i is
        // mapped to values()[i]. Reordering either one misreports the step.
        int[] sections = {R.id.trimmingSection, R.id.trimProcessingSection, R.id.thugMomentSection,
                R.id.customizationSection, R.id.processingSection, R.id.doneSection};
        for (int i = 0; i < sections.length; i++) {
            if (activity.findViewById(sections[i]).getVisibility() == View.VISIBLE) {
                return CreationSteps.values()[i];
            }
        }
        // No visible section gives null.
        return null;
    }

    public static void waitForStep(CreateVideoActivity activity, CreationSteps step) throws InterruptedException {
        // Polls for up to 60 s of wall time, delivering 100 ms of main-looper work every 50 ms.
        // The final assert reports the step actually reached.
        long until = System.currentTimeMillis() + 60000;
        while (step(activity) != step && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(step, step(activity));
    }

    public static Dialog open(CreateVideoActivity activity, int buttonId, String tag) {
        activity.findViewById(buttonId).performClick();
        // Idling lets the fragment transaction commit before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A one- or two-finger gesture: each step gives the fingers' x,y pairs. */
    public static void touch(View view, float[]... steps) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i++) {
            // Each step array holds two numbers per finger, so a length of 4 means two fingers.
            int fingers = steps[i].length / 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // In a two-finger step, step 1 becomes POINTER_DOWN and the second-to-last step
            // POINTER_UP, both for pointer index 1. With six steps the actions are DOWN,
            // POINTER_DOWN, MOVE, MOVE, POINTER_UP, UP.
            if (fingers == 2 && (i == 1 || i == steps.length - 2)) {
                action = (i == 1 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                props[f] = new MotionEvent.PointerProperties();
                props[f].id = f;
                coords[f] = new MotionEvent.PointerCoords();
                coords[f].x = steps[i][2 * f];
                coords[f].y = steps[i][2 * f + 1];
            }
            // The events share one down time and are 20 ms apart. They go through
            // dispatchTouchEvent, so the view's listeners see them as well as onTouchEvent.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** The sticker dialog's sticker view: the last child of its image container. */
    public static View stickerView(Dialog dialog) {
        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.dualScreenContainer);
        // The sticker is taken to be the container's last child.
        return container.getChildAt(container.getChildCount() - 1);
    }
}
