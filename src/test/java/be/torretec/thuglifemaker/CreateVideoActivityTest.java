/*
 * Robolectric tests that take CreateVideoActivity through its steps with CreationDriver, run the
 * creation service in-process, and check the files it writes with TestMedia. The first test
 * follows a picked video through trimming, the thug moment, the service run, sharing and the list
 * in MainActivity. The second builds the activity from the extras a notification carries and
 * checks which step it opens on.
 */
package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.torretec.thuglifemaker.helper.CreationSteps;
import be.torretec.thuglifemaker.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreateVideoActivityTest {

    @Test
    public void pickedVideoBecomesAThugLifeVideoInTheList() throws Exception {
        // trimmed is told the video lasts 4000 ms and keeps 1000..3000 ms, so the clip checked
        // below should last 3000 − 1000 = 2000 ms.
        File picked = TestMedia.video(new File(Helper.getTempFolderPath(), "holiday.mp4"), 4, "320x240", true);
        CreateVideoActivity activity = CreationDriver.trimmed(picked, 4000, 1000, 3000);

        // TRIM_PROCESSING made a 2 s clip the service can join, and its last frame
        File trimmed = new File(Helper.getTempFolderPath()).listFiles((dir, name) -> name.startsWith("temp_trimmed_"))[0];
        // The 320x240 source must come out at 640x480, 25 fps and 44.1 kHz AAC, the form the
        // service joins the parts in.
        assertEquals("640x480", TestMedia.probe(trimmed, "stream=width", "v") + "x" + TestMedia.probe(trimmed, "stream=height", "v"));
        assertEquals("25/1", TestMedia.probe(trimmed, "stream=r_frame_rate", "v"));
        assertEquals("aac\n44100", TestMedia.probe(trimmed, "stream=codec_name,sample_rate", "a"));
        assertEquals(2.0, Double.parseDouble(TestMedia.probe(trimmed, "format=duration", "v")), 0.1);
        // The image of the clip's last frame is shown on the thug moment step.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thugMomentImageView).getVisibility());

        // Back chooses another end; Next goes on to the choices
        activity.findViewById(R.id.momentBackBtn).performClick();
        // Back returns to trimming at once, with no processing in between.
        assertEquals(CreationSteps.TRIMMING, CreationDriver.step(activity));
        activity.findViewById(R.id.trimNextBtn).performClick();
        // Polls instead of asserting at once, because the step changes only after work delivered
        // through the main looper.
        CreationDriver.waitForStep(activity, CreationSteps.CHOOSING_THUGMOMENT);
        // The sound's length must be known before Create, since the activity puts it into the
        // service intent (checked as 6000 below).
        CreationDriver.registerMedia(Helper.getSoundsFolderPath(activity) + "big_boss.mp3", 6000);
        activity.findViewById(R.id.momentNextBtn).performClick();

        Intent service = CreationDriver.create(activity);
        // create only records the started service without running it, so the screen still shows
        // processing here.
        assertEquals(CreationSteps.VIDEO_PROCESSING, CreationDriver.step(activity));
        assertEquals(6000, service.getIntExtra("_soundDuration", 0));
        CreationDriver.runService(service);

        assertEquals(CreationSteps.DONE, CreationDriver.step(activity));
        File[] videos = new File(Helper.getUserVideosPathV2()).listFiles();
        assertEquals(1, videos.length);
        // 2 s of trimmed clip plus the 6000 ms sound gives the expected 8.0 s, within 0.3 s.
        assertEquals(8.0, Double.parseDouble(TestMedia.probe(videos[0], "format=duration", "v")), 0.3);

        activity.findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser whose EXTRA_INTENT holds the real share; its stream URI
        // encodes the spaces in "Thug Life …" file names as %20.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(videos[0].getName().replace(" ", "%20")));
        activity.findViewById(R.id.myVideosBtn).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // MainActivity lists the files only with read permission, and the executor override runs
        // its AsyncTasks on the calling thread so the list is filled before the looper is idled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list's first child holds one row per video; the one file is shown under a display
        // name, not its file name.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.videosListView)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        assertEquals("Thug Life video 1", ((TextView) rows.getChildAt(0).findViewById(R.id.videoNameTextView)).getText().toString());
    }

    @Test
    public void notificationsOpenTheirStep() throws Exception {
        // A 64x48 red PNG stands in as the thug moment image the processing step receives.
        File image = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "moment.png"), "-f", "lavfi", "-i", "color=red:size=64x48", "-frames:v", "1");
        CreateVideoActivity processing = Robolectric.buildActivity(CreateVideoActivity.class, new Intent()
                .putExtra("_originkey", true).putExtra("_thugmomentpath", image.getAbsolutePath())).setup().get();
        // _originkey with _thugmomentpath opens the processing step straight away, as tapping the
        // progress notification does.
        assertEquals(CreationSteps.VIDEO_PROCESSING, CreationDriver.step(processing));

        // Progress arrives as a local broadcast on this action; it is delivered only when the main
        // looper is idled below.
        android.support.v4.content.LocalBroadcastManager.getInstance(processing).sendBroadcast(new Intent("be.torretec.CREATEVIDEO")
                .putExtra("_creationcurrentprogress", 20000).putExtra("_creationtotalprogress", 40000)
                .putExtra("_creationcurrenttask", "Adding the sound…"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Adding the sound…", ((TextView) processing.findViewById(R.id.creationTaskTextView)).getText().toString());
        assertEquals(20000, ((android.widget.ProgressBar) processing.findViewById(R.id.creationProgressBar)).getProgress());

        // _creationvideopath opens the done step instead; the path need not exist, since it is
        // only handed to the VideoView.
        CreateVideoActivity done = Robolectric.buildActivity(CreateVideoActivity.class, new Intent()
                .putExtra("_originkey", true).putExtra("_creationvideopath", "/videos/Thug Life 1.mp4")).setup().get();
        assertEquals(CreationSteps.DONE, CreationDriver.step(done));
        assertEquals("/videos/Thug Life 1.mp4", shadowOf((android.widget.VideoView) done.findViewById(R.id.doneVideoView)).getVideoPath());
    }
}
