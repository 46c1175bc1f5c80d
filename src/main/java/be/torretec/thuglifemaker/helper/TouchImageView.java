package be.torretec.thuglifemaker.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it by pinching (1 up to the max zoom)
 * and pan it by dragging. The state is the zoom and the point of the image shown at the view's
 * centre, as fractions of the image's width and height.
 */
public class TouchImageView extends ImageView {

    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    private float mCentreX = 0.5f;
    private float mCentreY = 0.5f;
    private final PointF mLastTouch = new PointF();
    private final ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type, and every drawing here
        // goes through applyMatrix.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous scale event, so it multiplies the
                // current zoom. The focus is in view pixels.
                zoomAround(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    /** The point of the image shown at the view's centre, as fractions of its width and height. */
    public PointF getScrollPosition() {
        return new PointF(mCentreX, mCentreY);
    }

    public void resetZoom() {
        setZoom(1f, 0.5f, 0.5f, ScaleType.MATRIX);
    }

    /**
     * Zooms to the given zoom centred on the given point (fractions of the image); the image is
     * always drawn through this view's matrix, whatever the scale type.
     */
    public void setZoom(float zoom, float focusX, float focusY, ScaleType scaleType) {
        // Clamped to 1..mMaxZoom; with a max of 3, a zoom of 5 becomes 3. The centre is clamped
        // afterwards by applyMatrix.
        mZoom = Math.max(1f, Math.min(mMaxZoom, zoom));
        mCentreX = focusX;
        mCentreY = focusY;
        applyMatrix();
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is up to date when the MOVE is
        // handled below.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only with one finger and no pinch, so a pinch does not also drag the
                // image.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float scale = displayScale();
                    Drawable d = getDrawable();
                    if (d != null && scale > 0) {
                        // Turns the drag in view pixels into a fraction of the shown image width.
                        // Example: an image 1000 px wide at scale 0.5 dragged 50 px right moves
                        // the centre 0.1 left.
                        mCentreX -= (event.getX() - mLastTouch.x) / (d.getIntrinsicWidth() * scale);
                        mCentreY -= (event.getY() - mLastTouch.y) / (d.getIntrinsicHeight() * scale);
                        applyMatrix();
                    }
                }
                // Updated even when nothing was panned, so the next move does not jump by the
                // distance covered meanwhile.
                mLastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left behind goes on dragging from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
        }
        // Consuming ACTION_DOWN is what keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Zooms keeping the image point under the view point (viewX, viewY) where it is. */
    private void zoomAround(float zoom, float viewX, float viewY) {
        Drawable d = getDrawable();
        float oldScale = displayScale();
        if (d == null || oldScale <= 0) {
            return;
        }
        // The image point under the focus, worked out with the scale before the zoom changes.
        float imageX = mCentreX + (viewX - getWidth() / 2f) / (d.getIntrinsicWidth() * oldScale);
        float imageY = mCentreY + (viewY - getHeight() / 2f) / (d.getIntrinsicHeight() * oldScale);
        // Same clamp as setZoom.
        mZoom = Math.max(1f, Math.min(mMaxZoom, zoom));
        float newScale = displayScale();
        // Solves for the centre that puts the same image point back under the focus at the new
        // scale. applyMatrix may still move it to keep the edges filled.
        mCentreX = imageX - (viewX - getWidth() / 2f) / (d.getIntrinsicWidth() * newScale);
        mCentreY = imageY - (viewY - getHeight() / 2f) / (d.getIntrinsicHeight() * newScale);
        applyMatrix();
    }

    /** Image pixels to view pixels: the scale that fits the image, times the zoom. */
    private float displayScale() {
        Drawable d = getDrawable();
        // Returns 0 when there is no drawable, the drawable has no intrinsic size, or the view is
        // not laid out yet. Callers treat 0 as nothing to draw.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 0;
        }
        // Example: a 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, so zoom 2
        // gives 1.08.
        return Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight()) * mZoom;
    }

    /**
     * Keeps the centre where no empty space shows beside an image larger than the view (an image
     * smaller than the view stays centred), and draws the image through the matrix.
     */
    private void applyMatrix() {
        // Used only when the display scale is unknown; then only the centre is clamped and no
        // matrix is set.
        float halfShownX = 0.5f / mZoom;
        float halfShownY = 0.5f / mZoom;
        Drawable d = getDrawable();
        float scale = displayScale();
        if (d != null && scale > 0) {
            // Half the shown fraction of the image, capped at 0.5 so an image narrower than the
            // view stays pinned at 0.5. Example: view 1080, image 2000 at scale 1.08 gives 0.25,
            // so the centre stays within 0.25..0.75.
            halfShownX = Math.min(0.5f, getWidth() / (2f * d.getIntrinsicWidth() * scale));
            halfShownY = Math.min(0.5f, getHeight() / (2f * d.getIntrinsicHeight() * scale));
        }
        mCentreX = Math.max(halfShownX, Math.min(1 - halfShownX, mCentreX));
        mCentreY = Math.max(halfShownY, Math.min(1 - halfShownY, mCentreY));
        if (d != null && scale > 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Moves the centre point of the scaled image onto the view's centre.
            matrix.postTranslate(getWidth() / 2f - mCentreX * d.getIntrinsicWidth() * scale,
                    getHeight() / 2f - mCentreY * d.getIntrinsicHeight() * scale);
            setImageMatrix(matrix);
        }
    }
}
