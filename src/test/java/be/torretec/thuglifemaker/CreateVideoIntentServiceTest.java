/*
 * Tests that run the creation service on real media made with ffmpeg and check the finished
 * video's length, streams and pixel colours, its progress reports and notifications, and what a
 * failed step leaves behind. Each test first uses customizing to bring the activity to the choices
 * step with a 1 s clip, changes choices through the dialogs, then starts the service with
 * CreationDriver.create and runService. The helpers below read the single created video and
 * compare sampled colours with a tolerance, because encoding shifts them.
 */
package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import be.torretec.thuglifemaker.helper.CreationSteps;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.Sticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CreateVideoIntentServiceTest {

    /** A 2 s 320x240 video of the given lavfi picture, with sound; the app makes it 640x480. */
    private static CreateVideoActivity customizing(String picture) throws Exception {
        // Two lavfi inputs: the given picture for the image and a 2 s sine tone encoded as AAC for
        // the sound.
        File video = TestMedia.ffmpeg(new File(Helper.getTempFolderPath(), "picked.mp4"), "-f", "lavfi", "-i",
                picture, "-f", "lavfi", "-i", "sine=duration=2", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // The video is registered as 2000 ms long and 0..1000 ms is kept, so each test's clip
        // lasts 1 s.
        return CreationDriver.customizing(video, 2000, 0, 1000);
    }

    /**
     * Each test expects exactly one created video; with more, which file listFiles returns first
     * is not defined.
     */
    private static File createdVideo() {
        return new File(Helper.getUserVideosPathV2()).listFiles()[0];
    }

    /**
     * Each channel must be within 59 of the expected value (strict < 60); for example an expected
     * red of 194 accepts 135..253. The failure message shows the colour actually read.
     */
    private static void assertColour(String what, File video, double second, int x, int y, int r, int g, int b) {
        int[] rgb = TestMedia.pixel(video, second, x, y);
        assertTrue(what + ": " + rgb[0] + "," + rgb[1] + "," + rgb[2],
                Math.abs(rgb[0] - r) < 60 && Math.abs(rgb[1] - g) < 60 && Math.abs(rgb[2] - b) < 60);
    }

    /**
     * "80:60" gives {80, 60}; a string with no colon throws ArrayIndexOutOfBoundsException.
     */
    private static int[] numbers(String pair) {
        return new int[]{Integer.parseInt(pair.split(":")[0]), Integer.parseInt(pair.split(":")[1])};
    }

    @Test
    public void makesTheVideoWithStickersSoundAndLogo() throws Exception {
        CreateVideoActivity activity = customizing("color=c=blue:size=320x240:duration=2");
        // The tag finds the DialogFragment that the glasses button shows.
        Dialog glasses = CreationDriver.open(activity, R.id.glassesBtn, "DialogStickerPositioning");
        ((android.view.ViewGroup) glasses.findViewById(R.id.ll_stickers)).getChildAt(1).performClick();
        // Down at 0,0, then a move and the lift at 40,30, dragging the sticker by 40,30 view
        // pixels.
        CreationDriver.touch(CreationDriver.stickerView(glasses), new float[]{0, 0}, new float[]{40, 30}, new float[]{40, 30});
        glasses.findViewById(R.id.mirrorImgContainer).performClick();
        glasses.findViewById(R.id.donePositioningBtn).performClick();
        // The cigarette sticker is dragged to 100,150 and given two rotate-right taps, which the
        // check below expects to total 10 degrees.
        Dialog cigarette = CreationDriver.open(activity, R.id.cigarettesBtn, "DialogStickerPositioning");
        CreationDriver.touch(CreationDriver.stickerView(cigarette), new float[]{0, 0}, new float[]{100, 150}, new float[]{100, 150});
        cigarette.findViewById(R.id.rotateRightImageView).performClick();
        cigarette.findViewById(R.id.rotateRightImageView).performClick();
        cigarette.findViewById(R.id.donePositioningBtn).performClick();
        ((android.view.ViewGroup) activity.findViewById(R.id.watermarksContainer)).getChildAt(1).performClick();
        ((Spinner) activity.findViewById(R.id.watermarkPositionSpinner)).setSelection(4); // top left
        // Lets the spinner's selection reach its listener before Create reads the watermark
        // position.
        shadowOf(Looper.getMainLooper()).idle();

        CreationDriver.runService(CreationDriver.create(activity));

        File video = createdVideo();
        // The name is "Thug Life " followed by fourteen digits.
        assertTrue(video.getName().matches("Thug Life \\d{14}\\.mp4"));
        // The 1 s clip plus the 6000 ms sound makes the expected 7.0 s.
        assertEquals(7.0, Double.parseDouble(TestMedia.probe(video, "format=duration", "v")), 0.3);
        assertEquals("video", TestMedia.probe(video, "stream=codec_type", "v"));
        assertEquals("audio", TestMedia.probe(video, "stream=codec_type", "a"));
        // the mirrored glasses where they were put: 40,30 in the 320x240 view is 80,60 in the video
        Sticker glassesSticker = Helper.getStickerWithResourceId(R.drawable.sticker_glasses_2);
        // The view is 320x240 and the video 640x480, so the 40,30 drag doubles to 80,60.
        assertEquals("80:60", glassesSticker.calcPositionForVid(640, 480));
        int[] size = numbers(glassesSticker.calcSizeForVid(640));
        // Samples the glasses' centre at 6.5 s, after the 1 s clip: their top left corner plus
        // half their width and height.
        assertColour("glasses", video, 6.5, 80 + size[0] / 2, 60 + size[1] / 2, 194, 24, 91);
        // the cigarette turned by 10 degrees about its top left corner at 200,300
        int[] cig = numbers(Helper.getStickerWithResourceId(R.drawable.sticker_cigarette_1).calcSizeForVid(640));
        double a = Math.toRadians(10);
        // The centre of a box turned by angle a about its top left corner is that corner plus
        // (w/2·cos a − h/2·sin a, w/2·sin a + h/2·cos a). With w=100 and h=20 that gives about
        // 247,318 from 200,300. The halves use integer division.
        assertColour("cigarette", video, 6.5, (int) (200 + cig[0] / 2 * Math.cos(a) - cig[1] / 2 * Math.sin(a)),
                (int) (300 + cig[0] / 2 * Math.sin(a) + cig[1] / 2 * Math.cos(a)), 255, 255, 255);
        // the red logo, 160x80, top left with its 19 px margins; none before the ending
        assertColour("logo", video, 6.5, 99, 59, 211, 47, 47);
        // At 0.5 s the same point still shows the blue clip, so the logo is not yet there.
        assertColour("clip", video, 0.5, 99, 59, 0, 0, 255);
        // A point near the bottom right corner, clear of stickers and logo, must still show the
        // blue picture.
        assertColour("background", video, 6.5, 600, 440, 0, 0, 255);
    }

    @Test
    public void zoomsIntoTheChosenPoint() throws Exception {
        // The clip's left half (x < 160) is red and its right half is blue.
        CreateVideoActivity activity = customizing("color=c=red:size=320x240:duration=2,drawbox=x=160:y=0:w=160:h=240:color=blue:t=fill");
        Dialog zoom = CreationDriver.open(activity, R.id.zoomBtn, "DialogZoomChooser");
        // Advances the main looper's clock by 2 s before the gestures start.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        android.view.View frame = zoom.findViewById(R.id.zoomedFrame);
        // 2.5 times, panned to the right edge, over the shortest duration (0.8 s of zooming)
        CreationDriver.touch(frame, new float[]{160, 100}, new float[]{160, 100, 360, 100}, new float[]{110, 100, 410, 100},
                new float[]{-115, 100, 635, 100}, new float[]{-115, 100, 635, 100}, new float[]{-115, 100});
        // A 900 px drag to the left pushes the centre right until TouchImageView's applyMatrix
        // clamps it at the image's right edge.
        CreationDriver.touch(frame, new float[]{300, 100}, new float[]{-600, 100}, new float[]{-600, 100});
        ((android.widget.SeekBar) zoom.findViewById(R.id.zoomDurationSeekBar)).setProgress(0);
        zoom.findViewById(R.id.doneZoomingBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CreationDriver.runService(CreationDriver.create(activity));

        File video = createdVideo();
        assertColour("left edge before the zoom", video, 1.1, 5, 240, 255, 0, 0);
        // At 2.5 times, a 640 px wide frame shows 640 / 2.5 = 256 px of the image, 384..640 at the
        // right edge. That lies wholly in the blue half, which starts at 320.
        assertColour("left edge zoomed into the blue half", video, 6.5, 5, 240, 0, 0, 255);
    }

    @Test
    public void reportsProgressThenTheFinishedVideo() throws Exception {
        CreateVideoActivity activity = customizing("color=c=green:size=320x240:duration=2");
        Intent intent = CreationDriver.create(activity);
        // The service is built by hand so that onHandleIntent can run on a separate thread while
        // this thread keeps delivering its broadcasts.
        CreateVideoIntentService service = Robolectric.buildIntentService(CreateVideoIntentService.class, intent).create().get();
        // the service's own worker thread, while the main thread shows the progress
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        TextView task = (TextView) activity.findViewById(R.id.creationTaskTextView);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        HashSet<String> tasks = new HashSet<>();
        HashSet<String> percentages = new HashSet<>();
        // Every 50 ms, delivers up to 100 ms of main-looper work, then records the task text and
        // progress text shown. The sets keep only the distinct values seen.
        while (worker.isAlive()) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            tasks.add(task.getText().toString());
            Notification progress = shadowOf(notifications).getNotification(2714);
            if (progress != null) {
                assertEquals("thuglifevideomakerchannel", progress.getChannelId());
                percentages.add(String.valueOf(progress.extras.get(Notification.EXTRA_TEXT)));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(tasks.toString(), tasks.contains(activity.getString(R.string.loading_thug_part)));
        assertTrue(tasks.toString(), tasks.contains(activity.getString(R.string.loading_final_part)));
        // At least three distinct progress texts, so progress was reported more than once.
        assertTrue(percentages.toString(), percentages.size() >= 3);
        assertEquals(CreationSteps.DONE, CreationDriver.step(activity));
        // When the work ends, the progress notification is removed and a separate completion
        // notification is posted.
        assertNull(shadowOf(notifications).getNotification(2714));
        Notification finished = shadowOf(notifications).getNotification(4127);
        assertEquals(activity.getString(R.string.notif_creating_vid_completed), finished.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(finished.contentIntent).getSavedIntents();
        // Uses the last of the saved intents. It carries _creationvideopath, the extra that opens
        // the done step (as the activity test shows).
        Intent open = opens[opens.length - 1];
        assertEquals(CreateVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(createdVideo().getAbsolutePath(), open.getStringExtra("_creationvideopath"));
    }

    @Test
    public void failedStepTellsTheUser() throws Exception {
        CreateVideoActivity activity = customizing("color=c=green:size=320x240:duration=2");
        Intent intent = CreationDriver.create(activity);
        // the concat step's ffmpeg fails: the trimmed clip is gone
        assertTrue(new File(intent.getStringExtra("_trimmedVidPath")).delete());
        CreationDriver.runService(intent);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id used for progress now shows the failure.
        Notification failed = shadowOf(notifications).getNotification(2714);
        assertEquals(activity.getString(R.string.notif_creating_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notif_tap_for_info), failed.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(notifications).getNotification(4127));
        assertEquals(activity.getString(R.string.creation_failed), ((TextView) activity.findViewById(R.id.creationTaskTextView)).getText().toString());
        // No video is left in the user folder after the failure.
        assertEquals(0, new File(Helper.getUserVideosPathV2()).listFiles().length);
    }
}
