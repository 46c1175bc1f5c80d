/*
 * Tests MainActivity's list of saved videos under Robolectric. setUp makes two short clips in the
 * user-videos folder and sets their modification times; it registers a duration only for the newer
 * clip in the metadata shadow. Each test starts the activity, usually with read access granted,
 * idles the main looper, and then inspects the rows, the intents the activity starts, or its
 * dialogs and toasts. AsyncTasks run on the calling thread, so idling the looper is enough to see
 * the loaded list.
 */
package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import be.torretec.thuglifemaker.helper.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserVideosTest {

    private File mOlder, mNewer;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline on the calling thread instead of on a background pool, so the
        // list is filled by the time the looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Uses the same pattern as the rows, in the default locale and time zone, so the date
        // strings asserted later match the times set here exactly.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        mOlder = TestMedia.video(new File(Helper.getUserVideosPathV2(), "Thug Life older.mp4"), 2, "160x120", true);
        mOlder.setLastModified(fmt.parse("01-01-2026 10:00").getTime());
        mNewer = TestMedia.video(new File(Helper.getUserVideosPathV2(), "Thug Life newer.mp4"), 3, "160x120", true);
        // Only the newer clip gets a registered duration, which is why only the first row shows "3
        // s" and the older row hides its duration.
        mNewer.setLastModified(fmt.parse("05-03-2026 14:30").getTime());
        // the host's media reader knows the newer video's length
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mNewer.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    private MainActivity startWithStorageAccess() {
        // The grant is set before the build, so MainActivity finds read access when it is created
        // and does not have to ask.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ViewGroup rows(MainActivity activity) {
        // The list view's first child holds the rows, one per video, in display order.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.videosListView)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheVideosNewestFirst() {
        MainActivity activity = startWithStorageAccess();
        ViewGroup rows = rows(activity);
        // Newest first: the row order follows the modification times set in setUp, not the file
        // names.
        assertEquals(2, rows.getChildCount());
        assertEquals("05-03-2026 14:30", text(rows.getChildAt(0), R.id.dateTextView));
        assertEquals("01-01-2026 10:00", text(rows.getChildAt(1), R.id.dateTextView));
        // The shown name is not the file name, so only its prefix is checked.
        assertTrue(text(rows.getChildAt(0), R.id.videoNameTextView).startsWith("Thug Life video "));
        assertEquals("3 s", text(rows.getChildAt(0), R.id.durationTextView));
        // No duration is known for the older clip, so its duration field is GONE rather than
        // blank.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.durationTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noVidsTextView).getVisibility());
    }

    @Test
    public void asksForStorageAccessAndListsOnceGranted() {
        // Without a grant, the activity requests WRITE_EXTERNAL_STORAGE and keeps the list hidden
        // until the result arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.videosListView).getVisibility());

        // The shadow grant comes before the callback, so any access check the activity makes while
        // handling the result sees read access.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(activity).getChildCount());
    }

    @Test
    public void explainsThenAsksWhenARationaleIsDue() {
        // With a rationale due for read access, the activity shows the explanation toast, still
        // requests the permission, and leaves the list hidden.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.read_permission_explanation), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.videosListView).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsVideo() throws Exception {
        MainActivity activity = startWithStorageAccess();
        // Row 0 is the newer clip, because the list is newest first.
        rows(activity).getChildAt(0).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The clip is shared as a content URI rather than a file URI; reading it through the
        // resolver and comparing byte counts shows that it points at the newer clip.
        assertEquals("content", play.getData().getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(play.getData())) {
            assertEquals(mNewer.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void shareButtonSharesItsVideo() {
        MainActivity activity = startWithStorageAccess();
        // Row 1 is the older clip; its share button starts a chooser that wraps an ACTION_SEND
        // intent.
        rows(activity).getChildAt(1).findViewById(R.id.sharevideo).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream path may carry the space either encoded as %20 or plain, so both endings are
        // accepted.
        assertTrue(stream.getPath().endsWith("/Thug%20Life%20older.mp4") || stream.getPath().endsWith("/Thug Life older.mp4"));
    }

    @Test
    public void longPressDeletesAfterYesAndKeepsAfterNo() {
        MainActivity activity = startWithStorageAccess();
        // A long press opens a confirmation dialog, and No keeps both the file and both rows.
        rows(activity).getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mNewer.exists());
        assertEquals(2, rows(activity).getChildCount());

        // Each pass deletes whatever is now the top row: the newer clip first, then the older one,
        // which moves up once the first is gone.
        for (File video : new File[]{mNewer, mOlder}) {
            View row = rows(activity).getChildAt(0);
            row.performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(video.exists());
            // the removed row has no position any more: a tap on it does nothing
            row.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // With every video deleted, the no-videos note is shown in place of the list.
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noVidsTextView).getVisibility());
    }

    @Test
    public void pickedVideoOpensTheCreationScreen() {
        MainActivity activity = startWithStorageAccess();
        activity.findViewById(R.id.newVideoBtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        // A cancelled pick starts nothing.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A file URI of the older clip: the activity passes that file's absolute path on to
        // CreateVideoActivity under EXTRA_VIDEO_PATH.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mOlder)));
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertNotNull(create);
        assertEquals(CreateVideoActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(mOlder.getAbsolutePath(), create.getStringExtra(CreateVideoActivity.EXTRA_VIDEO_PATH));
    }
}
