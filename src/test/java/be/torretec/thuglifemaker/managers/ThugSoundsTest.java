/*
 * Drives CreateVideoActivity's sound list under Robolectric: it lists the standard and own sounds,
 * selects one, previews it with a MediaPlayer, deletes an own sound by long press, and adds one
 * through the music picker and the trimmer dialog. The trimmer tests cover the trimmer's refusals,
 * a trim that is saved and used by the creation service, and a trim that fails. setUp makes the
 * clip and fixes the shadow players' durations for each test. Every MediaPlayer the activity
 * creates is recorded in mPlayers, and the helpers read the newest one from there. Those helpers
 * idle the main looper so that posted callbacks run before the asserts.
 */
package be.torretec.thuglifemaker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import be.torretec.thuglifemaker.CreateVideoActivity;
import be.torretec.thuglifemaker.CreationDriver;
import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.TestMedia;
import be.torretec.thuglifemaker.helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThugSoundsTest {

    /**
     * Filled by the shadow create listener in creation order, so the newest player is always last;
     * preparedPlayer and pressAt rely on that.
     */
    private final ArrayList<MediaPlayer> mPlayers = new ArrayList<>();
    private File mVideo;
    /**
     * The trimmer test expects the picked music to exist at this path after the pick. The media
     * info provider also keys on this path.
     */
    private String mPickedMusic;

    @Before
    public void setUp() {
        mVideo = TestMedia.video(new File(Helper.getTempFolderPath(), "clip.mp4"), 2, "320x240", true);
        mPickedMusic = Helper.getTempFolderPath() + "song.mp3";
        // The host plays the picked music as 30 s long and any other sound as 6 s long
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                ds.equals(DataSource.toDataSource(mPickedMusic)) ? 30000 : 6000, 0));
        // Listeners and providers on ShadowMediaPlayer are static, so each setUp sets them again
        // for its own test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /**
     * Holds one row per sound; as openTrimmer shows, the last row is the one that starts adding a
     * sound.
     */
    private static ViewGroup sounds(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.soundsContainer);
    }

    /**
     * A row counts as selected when its background colour is colorSecondary. A background that is
     * not a ColorDrawable throws ClassCastException here.
     */
    private static boolean isSelected(View row) {
        return ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getColor(R.color.colorSecondary);
    }

    /** The newest player, once the host has delivered its prepared event to the listener. */
    private MediaPlayer preparedPlayer() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        shadowOf(Looper.getMainLooper()).idle();
        return mPlayers.get(mPlayers.size() - 1);
    }

    @Test
    public void listsStandardThenOwnSoundsAndSelectsTheTappedOne() throws Exception {
        // The path returned by saveSound is what the service intent must carry once this row is
        // selected.
        String mine = Helper.saveSound(TestMedia.audio(new File(Helper.getTempFolderPath(), "mine.mp3"), 5).getPath());
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);
        ViewGroup sounds = sounds(activity);

        // There are two standard sounds, the saved own sound, and the final row used to add one.
        assertEquals(4, sounds.getChildCount());
        assertEquals("Big boss", ((TextView) sounds.getChildAt(0).findViewById(R.id.soundName)).getText().toString());
        assertEquals("Gangsta beat", ((TextView) sounds.getChildAt(1).findViewById(R.id.soundName)).getText().toString());
        assertEquals("My sound 1", ((TextView) sounds.getChildAt(2).findViewById(R.id.soundName)).getText().toString());
        // With nothing tapped yet, the first standard sound is the selected one.
        assertTrue(isSelected(sounds.getChildAt(0)));

        sounds.getChildAt(2).performClick();
        assertTrue(isSelected(sounds.getChildAt(2)));
        assertFalse(isSelected(sounds.getChildAt(0)));
        assertEquals(mine, CreationDriver.create(activity).getStringExtra("_soundPath"));
    }

    @Test
    public void playButtonPreviewsTheSoundAndStopsIt() throws Exception {
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);
        View playBtn = sounds(activity).getChildAt(1).findViewById(R.id.playSoundBtn);

        playBtn.performClick();
        MediaPlayer player = preparedPlayer();
        // The second row's sound reaches the player as a content URI built by the FileProvider,
        // not as a plain file path.
        assertEquals(DataSource.toDataSource(activity, FileProvider.getUriForFile(activity,
                "be.torretec.thuglifemaker.thuglifemaker.fileprovider", new File(Helper.getSoundsFolderPath(activity) + "gangsta_beat.mp3"))),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // The button's state is read from the resource its background drawable was created from.
        assertEquals(R.drawable.ic_pause_circle_outline_black, shadowOf(playBtn.getBackground()).getCreatedFromResId());

        playBtn.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_black, shadowOf(playBtn.getBackground()).getCreatedFromResId());

        // played again: a new player, the stopped one released
        playBtn.performClick();
        assertTrue(preparedPlayer().isPlaying());
        // END is the shadow state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void longPressDeletesAnOwnSound() throws Exception {
        File mine = new File(Helper.saveSound(TestMedia.audio(new File(Helper.getTempFolderPath(), "mine.mp3"), 5).getPath()));
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);

        // A false return means no listener handled the long press, and accordingly no dialog
        // appears.
        assertFalse(sounds(activity).getChildAt(0).performLongClick()); // a standard, selected sound stays
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sounds(activity).getChildAt(2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advancing the main looper clock by a second lets work posted with a delay of up to that
        // long run before the file and the list are checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertFalse(mine.exists());
        // Once the own sound is deleted, only the two standard rows and the add row remain.
        assertEquals(3, sounds(activity).getChildCount());
    }

    /** Add -> pick music (a content: URI) -> the trimmer dialog, its music playing. */
    private Dialog openTrimmer(CreateVideoActivity activity) {
        // The 30 s song sits at the root of external storage, which the provider's external-path
        // root can serve.
        return openTrimmer(activity, TestMedia.audio(new File(Environment.getExternalStorageDirectory(), "song.mp3"), 30));
    }

    private Dialog openTrimmer(CreateVideoActivity activity, File music) {
        Uri uri = FileProvider.getUriForFile(activity, "be.torretec.thuglifemaker.thuglifemaker.fileprovider", music);
        // The last row of the list opens the music picker.
        sounds(activity).getChildAt(sounds(activity).getChildCount() - 1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/*", pick.getType());
        // Robolectric hands the result straight back to the activity, as the system would after a
        // pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling lets the activity finish handling the picked URI before the copy is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(mPickedMusic).exists());
        // Waits for the trimmer's player to be prepared; pressAt later seeks that player.
        preparedPlayer();
        // A missing fragment under this tag gives a NullPointerException here.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DialogMakeThugSound")).getDialog();
    }

    /**
     * Polls for at most 30 s of real time, sleeping 50 ms and advancing the main looper 100 ms
     * each round. The sleep gives work off the main thread time to finish, and the looper lets its
     * posted results run. On timeout it returns quietly, so each caller asserts afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private void pressAt(Dialog dialog, int ms, String expectedToast) {
        // The trimmer takes its start or end from the newest player's position, so seeking sets
        // the mark. Idling then delivers the seek before Done is tapped.
        mPlayers.get(mPlayers.size() - 1).seekTo(ms);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.trimAudioDoneBtn).performClick();
        // The latest toast may be left over from an earlier press, so only presses given an
        // expected text are checked.
        if (expectedToast != null) {
            assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void trimmerRefusesTooShortTooLongAndEndBeforeStartThenGoesBack() throws Exception {
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);
        Dialog dialog = openTrimmer(activity);
        Button done = (Button) dialog.findViewById(R.id.trimAudioDoneBtn);

        // A start at 28 s leaves 2 s of the 30 s song, which is refused, and the button keeps its
        // Next label.
        pressAt(dialog, 28000, activity.getString(R.string.msg_audio_not_long_enough));
        assertEquals(activity.getString(R.string.next), done.getText().toString());
        // A start at 5 s is taken, and the button turns to Done for the end mark.
        pressAt(dialog, 5000, null);
        assertEquals(activity.getString(R.string.done), done.getText().toString());
        // An end at 4 s lies before the 5 s start.
        pressAt(dialog, 4000, activity.getString(R.string.msg_bad_outpoint, "00:05"));
        // An end at 8 s gives 3 s of music and is refused as too short. An end at 21 s gives 16 s
        // and is refused as too long.
        pressAt(dialog, 8000, activity.getString(R.string.msg_audio_not_long_enough));
        pressAt(dialog, 21000, activity.getString(R.string.msg_audio_too_long, "00:05"));
        // Back after the refused end: a start with 12 s of music left is taken
        dialog.findViewById(R.id.backBtn).performClick();
        assertEquals(activity.getString(R.string.next), done.getText().toString());
        pressAt(dialog, 18000, null);
        assertEquals(activity.getString(R.string.done), done.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.trimAudioSection).getVisibility());
    }

    @Test
    public void ownSoundIsTrimmedSavedSelectedAndUsed() throws Exception {
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);
        Dialog dialog = openTrimmer(activity);
        // A start at 5 s and an end at 11 s leave 6 s of music, the length the probe expects of
        // the trimmed file.
        pressAt(dialog, 5000, null);
        pressAt(dialog, 11000, null);
        TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
        // The title switches to approve_audio only once the trim done off the main thread has
        // finished.
        waitFor(() -> title.getText().toString().equals(activity.getString(R.string.approve_audio)));
        // The trim output is found by its name prefix in the temp folder. If there is none,
        // indexing the array throws.
        File trimmed = new File(Helper.getTempFolderPath()).listFiles((dir, name) -> name.startsWith("temp_thug_music_"))[0];
        assertEquals(6.0, Double.parseDouble(TestMedia.probe(trimmed, "format=duration", "a")), 0.1);

        // The first own sound is expected to be saved as My sound 1.mp3 under
        // ThugLifeMaker/sounds.
        File saved = new File(Environment.getExternalStorageDirectory(), "ThugLifeMaker/sounds/My sound 1.mp3");
        CreationDriver.registerMedia(saved.getAbsolutePath(), 6000);
        preparedPlayer();
        dialog.findViewById(R.id.trimAudioDoneBtn).performClick();
        // Confirming the approval dialog saves the sound; the idle afterwards lets the list be
        // rebuilt before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(saved.exists());
        ViewGroup sounds = sounds(activity);
        assertEquals("My sound 1", ((TextView) sounds.getChildAt(2).findViewById(R.id.soundName)).getText().toString());
        assertTrue(isSelected(sounds.getChildAt(2)));
        assertEquals(3, Helper.getAllThugSounds().size());

        Intent service = CreationDriver.create(activity);
        assertEquals(saved.getAbsolutePath(), service.getStringExtra("_soundPath"));
        // Runs the creation service on the intent, which writes the video to the user videos
        // folder checked next.
        CreationDriver.runService(service);
        File video = new File(Helper.getUserVideosPathV2()).listFiles()[0];
        assertEquals(7.0, Double.parseDouble(TestMedia.probe(video, "format=duration", "a")), 0.3);
    }

    @Test
    public void trimThatFailsIsReportedAndTheTrimmerCloses() throws Exception {
        CreateVideoActivity activity = CreationDriver.customizing(mVideo, 2000, 0, 1000);
        // music that ffmpeg can't read: its trim makes no file, and a missing file can't be played
        File music = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        // 4000 zero bytes on disk give the picker a file, but not a readable song.
        Files.write(music.toPath(), new byte[4000]);
        // Only the copied music gets a 30 s duration; any other source gets no media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(mPickedMusic))
                ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null);
        Dialog dialog = openTrimmer(activity, music);
        pressAt(dialog, 5000, null);
        pressAt(dialog, 11000, null);
        // Waits until the trimmer closes itself after the failed trim.
        waitFor(() -> !dialog.isShowing());

        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.mediaplayer_null), ShadowToast.getTextOfLatestToast());
        // The list keeps its three rows: no own sound was added.
        assertEquals(3, sounds(activity).getChildCount());
    }
}
