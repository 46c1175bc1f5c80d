/*
 * Tests the customising step of CreateVideoActivity: sticker positioning, watermark choice and
 * zoom options. Each test makes a 2 s 320x240 clip and uses CreationDriver to reach the
 * customising screen. CreationDriver also opens a dialog by its button and fragment tag and
 * replays touch sequences. At the end it returns the intent that carries the chosen settings as
 * extras. Sticker state is read back through Helper.getStickerWithResourceId, both during and
 * after positioning.
 */
package be.torretec.thuglifemaker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import be.torretec.thuglifemaker.CreateVideoActivity;
import be.torretec.thuglifemaker.CreationDriver;
import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.TestMedia;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.helper.TouchImageView;
import be.torretec.thuglifemaker.models.Sticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    /**
     * Package-visible so that tests in this package can start from the same customising screen.
     */
    static CreateVideoActivity customizing() throws Exception {
        File video = TestMedia.video(new File(Helper.getTempFolderPath(), "clip.mp4"), 2, "320x240", true);
        return CreationDriver.customizing(video, 2000, 0, 1000);
    }

    @Test
    public void placesAStickerWithItsTransform() throws Exception {
        CreateVideoActivity activity = customizing();
        Dialog dialog = CreationDriver.open(activity, R.id.glassesBtn, "DialogStickerPositioning");
        ViewGroup choices = (ViewGroup) dialog.findViewById(R.id.ll_stickers);
        // Two glasses stickers are offered; index 1 is the one read back below as
        // sticker_glasses_2.
        assertEquals(2, choices.getChildCount());
        choices.getChildAt(1).performClick();

        // Each float array is one touch event, with one x,y pair per finger; this one-finger drag
        // moves the sticker from (10,10) to (60,40).
        CreationDriver.touch(CreationDriver.stickerView(dialog), new float[]{10, 10}, new float[]{60, 40}, new float[]{60, 40});
        // A second finger joins at 160 while the first stays at 60, 100 px apart; spreading them
        // to 40 and 180 makes 140 px, a scale of 140/100 = 1.4, which is the value checked after
        // Done.
        CreationDriver.touch(CreationDriver.stickerView(dialog), new float[]{60, 60}, new float[]{60, 60, 160, 60}, new float[]{40, 60, 180, 60},
                new float[]{40, 60, 180, 60}, new float[]{40, 60});
        Sticker glasses = Helper.getStickerWithResourceId(R.drawable.sticker_glasses_2);
        float x = glasses.getXValueFromMatrix();
        // mirrored and back: the sticker stays where it was
        dialog.findViewById(R.id.mirrorImgContainer).performClick();
        dialog.findViewById(R.id.mirrorImgContainer).performClick();
        assertEquals(x, glasses.getXValueFromMatrix(), 0.5f);
        // A third mirror leaves the sticker mirrored for the final checks.
        dialog.findViewById(R.id.mirrorImgContainer).performClick();
        dialog.findViewById(R.id.infoBtn).performClick();
        assertEquals(activity.getString(R.string.position_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View rotateRight = dialog.findViewById(R.id.rotateRightImageView);
        // Twenty taps are more than the rotation allows: the button ends up disabled and the
        // sticker at 90 degrees, as asserted after Done.
        for (int i = 0; i < 20; i++) {
            rotateRight.performClick();
        }
        assertFalse(rotateRight.isEnabled());
        // Mirroring after a rotation is refused with a toast, so the sticker keeps the mirrored
        // state it had before.
        dialog.findViewById(R.id.mirrorImgContainer).performClick();
        assertEquals(activity.getString(R.string.mirror_first), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.donePositioningBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Sticker placed = Helper.getStickerWithResourceId(R.drawable.sticker_glasses_2);
        assertEquals(90, placed.getRotationDegrees());
        assertTrue(placed.isMirrored());
        assertTrue(placed.isValidContainerSize());
        assertEquals(1.4f, Math.abs(placed.getScaleBeforeRotating()), 0.01f);

        Dialog again = CreationDriver.open(activity, R.id.glassesBtn, "DialogStickerPositioning");
        View second = ((ViewGroup) again.findViewById(R.id.ll_stickers)).getChildAt(1);
        // On reopening, the previously chosen sticker carries the selected-sticker background.
        assertEquals(R.drawable.btn_selected_sticker, shadowOf(second.getBackground()).getCreatedFromResId());
        again.findViewById(R.id.donePositioningBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chains button only shows a toast; the sticker list passed on still starts with the
        // glasses.
        activity.findViewById(R.id.chainsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.sticker_type_not_available_yet), ShadowToast.getTextOfLatestToast());
        // _stickersList carries sticker drawable resource ids.
        assertEquals(R.drawable.sticker_glasses_2, (int) CreationDriver.create(activity).getIntegerArrayListExtra("_stickersList").get(0));
    }

    @Test
    public void choosesTheWatermarkAndItsPosition() throws Exception {
        CreateVideoActivity activity = customizing();
        ViewGroup logos = (ViewGroup) activity.findViewById(R.id.watermarksContainer);
        // A watermark is marked as selected by a ColorDrawable background in colorSecondary, and
        // the first one starts out selected.
        int selected = activity.getColor(R.color.colorSecondary);
        assertEquals(2, logos.getChildCount());
        assertEquals(selected, ((ColorDrawable) logos.getChildAt(0).getBackground()).getColor());

        logos.getChildAt(1).performClick();
        assertEquals(selected, ((ColorDrawable) logos.getChildAt(1).getBackground()).getColor());
        assertNotEquals(selected, ((ColorDrawable) logos.getChildAt(0).getBackground()).getColor());
        Spinner position = (Spinner) activity.findViewById(R.id.watermarkPositionSpinner);
        // Spinner index 4 corresponds to TOP_LEFT, as the extra checked below shows; idling
        // delivers the selection to the activity.
        position.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();

        android.content.Intent service = CreationDriver.create(activity);
        // The chosen watermark's file path and its position both travel as string extras.
        assertEquals(Helper.availableWatermarks.get(1).getFilePath(), service.getStringExtra("_thugWatermarkPath"));
        assertEquals(Helper.PositionOptions.TOP_LEFT, service.getStringExtra("_thugWatermarkPos"));
    }

    @Test
    public void zoomOptionsComeBackAndAreRestored() throws Exception {
        CreateVideoActivity activity = customizing();
        Dialog dialog = CreationDriver.open(activity, R.id.zoomBtn, "DialogZoomChooser");
        TouchImageView frame = (TouchImageView) dialog.findViewById(R.id.zoomedFrame);
        // Lets work posted by the dialog run for 2 s before any touches are sent.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // the fingers spread from 200 to 300 px (the pinch starts) and on to 900 px: 3 times
        CreationDriver.touch(frame, new float[]{0, 100}, new float[]{0, 100, 200, 100}, new float[]{-50, 100, 250, 100},
                new float[]{-350, 100, 550, 100}, new float[]{-350, 100, 550, 100}, new float[]{-350, 100});
        // A one-finger drag from (300,100) to (20,80) pans the zoomed frame, moving its centre far
        // enough right that zoom_x ends up above 0.5.
        CreationDriver.touch(frame, new float[]{300, 100}, new float[]{20, 80}, new float[]{20, 80});
        ((SeekBar) dialog.findViewById(R.id.zoomDurationSeekBar)).setProgress(50);
        // Zoom and centre are read before Done, so the saved options can be compared with the
        // view's own state.
        float zoom = frame.getCurrentZoom();
        PointF centre = frame.getScrollPosition();
        dialog.findViewById(R.id.doneZoomingBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle options = CreationDriver.create(activity).getBundleExtra("_zoomOptions");
        assertTrue(options.getBoolean("zoom_enabled"));
        assertEquals(3f, options.getFloat("zoom_val"), 0.01f);
        assertEquals(zoom, options.getFloat("zoom_val"), 0.001f);
        assertTrue(options.getFloat("zoom_x") > 0.5f);
        assertEquals(centre.y, options.getFloat("zoom_y"), 0.001f);
        // duration is the seek bar's progress exactly as set, 50.
        assertEquals(50, options.getInt("duration"));

        // Reopening must restore both the zoom and the centre from the saved options.
        Dialog reopened = CreationDriver.open(activity, R.id.zoomBtn, "DialogZoomChooser");
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        TouchImageView restored = (TouchImageView) reopened.findViewById(R.id.zoomedFrame);
        assertEquals(zoom, restored.getCurrentZoom(), 0.001f);
        assertEquals(centre.x, restored.getScrollPosition().x, 0.001f);
    }
}
