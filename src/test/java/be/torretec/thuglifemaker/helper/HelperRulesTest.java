/*
 * Pins down Helper's time formatting, zoom-window arithmetic, clamping and fit-to-box sizing, and
 * TouchImageView's zoom limit, scroll bounds, drag and reset. Robolectric runs it so that real
 * views and bitmaps can be built in a JVM test.
 */
package be.torretec.thuglifemaker.helper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import be.torretec.thuglifemaker.CreationDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void timeFormats() {
        assertEquals("00:00:04.000", Helper.milliSecondsToFormat(4000));
        // 3723045 ms splits into 1 h, 2 min, 3 s and 45 ms.
        assertEquals("01:02:03.045", Helper.milliSecondsToFormat(3723045));
        // Spare milliseconds are dropped, not rounded, so 5999 ms shows as 00:05. Minutes are not
        // folded into hours, so 3661000 ms gives 61:01.
        assertEquals("00:05", Helper.milliSecondsToFormatMMSS(5999));
        assertEquals("61:01", Helper.milliSecondsToFormatMMSS(3661000));
        // Unlike the formats above, this one rounds: 2600 ms gives 3 s and 400 ms gives 0 s.
        assertEquals("3 s", Helper.milliSecondsToSeconds(2600));
        assertEquals("0 s", Helper.milliSecondsToSeconds(400));
    }

    @Test
    public void zoomWindowStaysInsideTheImage() {
        // 640 wide at zoom 2 shows 320 px: its left edge lies within 0..320
        assertEquals(160, Helper.getAbsoluteXPosOfZoom(0.5f, "640x480", 2f));
        // A centre at 0.1 x 640 = 64 would put the left edge at -96, so it is held at 0. At 0.95
        // the edge would be 448, so it is held at the 320 limit.
        assertEquals(0, Helper.getAbsoluteXPosOfZoom(0.1f, "640x480", 2f));
        assertEquals(320, Helper.getAbsoluteXPosOfZoom(0.95f, "640x480", 2f));
        // At zoom 3 only 160 of the 480 rows show, so the top edge stops at 320. At zoom 1 the
        // window is the whole image and sits at 0.
        assertEquals(320, Helper.getAbsoluteYPosOfZoom(1f, "640x480", 3f));
        assertEquals(0, Helper.getAbsoluteYPosOfZoom(0.5f, "640x480", 1f));
        assertEquals(10, Helper.clamp(5, 10, 90));
        assertEquals(90, Helper.clamp(95, 10, 90));
        assertEquals(50, Helper.clamp(50, 10, 90));
    }

    @Test
    public void bestSizeKeepsTheImagesAspectWithinTheBox() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        // 640x360 in a 320x470 box is bound by width: scale 0.5 gives 320x180. 360x640 is bound by
        // height: 470/640 scales the width to 264.4, kept as 264.
        Helper.makeBestSize(view, 640, 360, 320, 470);
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(180, view.getLayoutParams().height);
        Helper.makeBestSize(view, 360, 640, 320, 470);
        assertEquals(264, view.getLayoutParams().width);
        assertEquals(470, view.getLayoutParams().height);
    }

    @Test
    public void touchImageViewZoomAndScrollRules() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        parent.addView(view, new FrameLayout.LayoutParams(200, 100));
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // Measuring and laying out at 200x100 gives the view a size, so the 400x200 bitmap fits at
        // scale 0.5 before any zoom.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 100);
        view.setMaxZoom(4f);

        // The requested zoom of 6 is over the limit of 4 set just above, so it is cut to 4.
        view.setZoom(6f, 0.5f, 0.5f, ImageView.ScaleType.MATRIX);
        assertEquals(4f, view.getCurrentZoom(), 0.001f);
        // at zoom 2 half the image shows: its centre stays within 0.25..0.75
        view.setZoom(2f, 0.1f, 0.9f, ImageView.ScaleType.MATRIX);
        assertEquals(new PointF(0.25f, 0.75f), view.getScrollPosition());
        // dragging 100 px left moves the centre a quarter of the 400 px image (shown at 0.5 x 2)
        CreationDriver.touch(view, new float[]{150, 50}, new float[]{50, 50}, new float[]{50, 50});
        assertEquals(0.5f, view.getScrollPosition().x, 0.001f);
        view.resetZoom();
        assertEquals(1f, view.getCurrentZoom(), 0.001f);
        assertEquals(new PointF(0.5f, 0.5f), view.getScrollPosition());
    }
}
