/*
 * Holds the placement of one overlay image on a container view as an Android Matrix, plus
 * mirroring and rotation state, and converts that placement into positions and sizes for a video
 * of another resolution. setContainerSize must be given the container's size before the
 * relative-position, rotation-pivot and video methods give usable numbers. Rotation mixes the
 * angle into MSCALE_X, so the scale is snapshotted into scaleBeforeRotating (through
 * setScaleChanged, rotateBy or getWidth), and the width is derived from that snapshot while
 * rotated. calcPositionForVid and calcSizeForVid return "x:y" and "w:h" strings scaled from
 * container to video pixels.
 */
package be.torretec.thuglifemaker.models;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.helper.Helper;

public class Sticker implements Cloneable{

    public static final float MIN_SCALE = 0.05f;
    /**
     * rotateBy rejects any step that would leave this inclusive range.
     */
    public static final int MIN_ROTATION = -90; // in degrees
    public static final int MAX_ROTATION = 90;

    /**
     * getStickerTypeName maps each value to a localized string resource.
     */
    public enum StickerType {
        GLASSES,
        CIGARETTES,
        HATS,
        CHAINS
    }

    /**
     * Maps the drawable's own pixels into container pixels: MTRANS_X/Y is the sticker's anchor in
     * the container, and MSCALE_X is its horizontal scale, negative once mirrored and multiplied
     * by the cosine of the angle once rotated.
     */
    private Matrix matrix;
    private boolean isEnabled;
    private boolean isMirrored;

    // Relevant for calculating the relative (to container size) x and y position.
    private int containerH = -1;
    private int containerW = -1;

    /**
     * Intrinsic drawable size in pixels, read once in the constructor; stays -1 if getDrawable
     * returns null.
     */
    private int stickerOriginalWidth = -1;
    private int stickerOriginalHeight = -1;

    // The sticker's scale before it was rotated; while rotated the width is calculated from it (see "getWidth()"),
    // because the scale value in the rotated matrix no longer matches the sticker's size.
    private float scaleBeforeRotating;

    /**
     * Sum of all accepted rotateBy steps, kept within MIN_ROTATION..MAX_ROTATION; zero means
     * isRotated is false.
     */
    private int rotationDeg;
    /**
     * Marks a scale change not yet snapshotted; rotateBy consumes it by copying MSCALE_X into
     * scaleBeforeRotating and clearing it.
     */
    private boolean scaleChanged;

    private int resourceId;
    private String filePath;
    private final StickerType stickerType;
    private final String fileName;

    /**
     * Starts unmirrored and unrotated with an identity matrix and an unknown container size; the
     * drawable is loaded only to read its intrinsic size.
     */
    public Sticker(Context context, int resourceId, String fileName, StickerType type) {
        this.isEnabled = false;
        this.isMirrored = false;
        this.containerH = -1;
        this.containerW = -1;
        this.rotationDeg = 0;
        this.scaleChanged = false;
        this.matrix = new Matrix();
        this.resourceId = resourceId;
        this.filePath = Helper.getAccsFolderPath(context) + fileName;
        this.stickerType = type;
        this.fileName = fileName;

        Drawable drawable = context.getResources().getDrawable(resourceId);
        if(null != drawable ) {
            stickerOriginalWidth = drawable.getIntrinsicWidth();
            stickerOriginalHeight = drawable.getIntrinsicHeight();
        }

        scaleBeforeRotating = 1f;
    }

    /**
     * Object.clone copies fields shallowly, so the copy and this sticker share one Matrix until
     * either calls setMatrix or reset.
     */
    @Override
    public Sticker clone() throws CloneNotSupportedException {
        return (Sticker)super.clone();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Clears placement, mirroring and rotation but keeps the container size, resource, file path
     * and type; a new Matrix replaces the old one, so a clone sharing the old one is unaffected.
     */
    public void reset() {
        this.matrix = new Matrix();
        this.isEnabled = false;
        this.isMirrored = false;
        this.scaleBeforeRotating = 1F;
        this.rotationDeg = 0;
        this.scaleChanged = false;
    }

    /**
     * Passing true snapshots MSCALE_X into scaleBeforeRotating at once; passing false only clears
     * the flag.
     */
    public void setScaleChanged(boolean scaleChanged) {
        if(scaleChanged) {
            scaleBeforeRotating = getScaleFromMatrix();
        }
        this.scaleChanged = scaleChanged;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Replaces the matrix object itself; rotationDeg and isMirrored are not adjusted to match it.
     */
    public void setMatrix(Matrix mMatrix) {
        this.matrix = mMatrix;
    }

    public boolean isMirrored() {
        return isMirrored;
    }

    public void setIsMirrored(boolean isMirrored) {
        this.isMirrored = isMirrored;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public StickerType getStickerType() {
        return stickerType;
    }

    /**
     * Non-positive sizes are ignored, so a previously valid size is kept.
     */
    public void setContainerSize(int w, int h) {
        if(w > 0 && h > 0) {
            containerW = w;
            containerH = h;
        }
    }

    public String getStickerTypeName(Context context) {
        String stickerTypeName = "Sticker";
        switch(stickerType) {
            case GLASSES:
                stickerTypeName = context.getString(R.string.glasses);
                break;
            case CIGARETTES:
                stickerTypeName = context.getString(R.string.cigarettes);
                break;
            case CHAINS:
                stickerTypeName = context.getString(R.string.chains);
                break;
            case HATS:
                stickerTypeName = context.getString(R.string.hats);
                break;
        }

        return stickerTypeName;
    }

    public boolean isValidContainerSize(){
        return (containerH > 0 && containerW > 0);
    }

    /**
     * preScale(-1, 1) flips the image about its own left edge and leaves MTRANS_X unchanged, so
     * translating by the width moves it back over the same area. Example: scale 0.5, original
     * width 200 and MTRANS_X 50 give width 100 and MTRANS_X 150; mirroring again reads width -100
     * and returns to 50.
     */
    public void mirror() {
        float newXPos;
        float width = getWidth();

        Log.v("Sticker", "Scale: before " + getScaleFromMatrix());
        if(getScaleFromMatrix() < 0) {
            // Already mirrored: the width is negative here too, and the shift goes back left
            matrix.preScale(-1, 1);
            newXPos = -Math.abs(width);
            matrix.postTranslate(newXPos, 0);
        } else {
            matrix.preScale(-1, 1);
            newXPos = width;
            matrix.postTranslate(newXPos, 0);
        }

        setIsMirrored(!isMirrored);
    }

    public float getScaleBeforeRotating(){
        return scaleBeforeRotating;
    }

    /**
     * Inclusive: true at exactly -90 or 90, while rotateBy still accepts steps back toward zero
     * from there.
     */
    public boolean rotationLimitReached() {
        return rotationDeg <= MIN_ROTATION || rotationDeg >= MAX_ROTATION;
    }

    /**
     * Returns false and changes nothing when the sum would leave -90..90, e.g. 80 + 15 = 95.
     * Otherwise a pending scale change is snapshotted first, because after postRotate MSCALE_X
     * holds scale times cosine (0.5 at 60 degrees reads as 0.25).
     */
    public boolean rotateBy(int degrees) {
        int newRotationDeg = this.rotationDeg + degrees;

        if (newRotationDeg < MIN_ROTATION || (newRotationDeg > MAX_ROTATION)) {
            return false;
        }

        if(scaleChanged) {
            scaleBeforeRotating = getScaleFromMatrix();
            // Set flag to false after scaleBeforeRotating is set!!!
            scaleChanged = false;
        }

        // Relative position times container size cancels back to the matrix translation, so the
        // pivot is the sticker's anchor rounded to whole pixels.
        int pivotX = Math.round(getRelativeXPos() * containerW);
        int pivotY = Math.round(getRelativeYPos() * containerH);

        matrix.postRotate(degrees, pivotX, pivotY);
        this.rotationDeg = newRotationDeg;

        return true;
    }

    public int getRotationDegrees(){
        return rotationDeg;
    }

    /**
     * Maps the placement from container to display pixels by post-scaling a copy, e.g. container
     * 500x250 and display 1000x500 give factors 2 and 2. Without a valid container size the
     * sticker's own matrix object is returned, not a copy.
     */
    public Matrix getScaledMatrix(int displayWidth, int displayHeight){
        if(!isValidContainerSize()) {
            return this.matrix;
        }

        logImageViewMatrixInfos();

        float scaleFactorX = (float) displayWidth / containerW;
        float scaleFactorY = (float) displayHeight / containerH;

        Matrix scaledMatrix = new Matrix(this.matrix);
        scaledMatrix.postScale(scaleFactorX, scaleFactorY);

        return scaledMatrix;
    }

    /**
     * Returns whether the container size is valid; the values read from the matrix are not
     * returned.
     */
    public boolean logImageViewMatrixInfos() {
        if(!isValidContainerSize()) {
            return false;
        }

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float xPos = matrixValues[Matrix.MTRANS_X];
        float yPos = matrixValues[Matrix.MTRANS_Y];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleXRelToContainer = scaleX / containerW;

        float scaleY = matrixValues[Matrix.MSCALE_Y];

        float relativeYPosition = yPos / containerH;

        return true;
    }

    /**
     * Anchor x in container pixels; for a mirrored, unrotated sticker this is its right edge.
     */
    public float getXValueFromMatrix(){
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float xPos = matrixValues[Matrix.MTRANS_X];

        return xPos;
    }

    public float getYValueFromMatrix(){
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float yPos = matrixValues[Matrix.MTRANS_Y];

        return yPos;
    }

    /*
    * Returns the width of the image: Is influenced by "getScaleFromMatrix()" and the orientation ("isRotated()").
    * */
    private float getWidth() {
        if(isRotated()) {
            if(scaleChanged) {
                scaleBeforeRotating = getScaleFromMatrix();
            }
            return getScaleBeforeRotating() * stickerOriginalWidth;
        }

        // Unrotated, the result is negative when mirrored because MSCALE_X is negative; callers
        // use Math.abs where they need a size.
        return getScaleFromMatrix() * stickerOriginalWidth;
    }

    /*
    * Returns the height of the image: Is influenced by "getScaleFromMatrix()" and the orientation ("isRotated()").
    * */
    private float getHeight() {
        if(isRotated()) {
            if(scaleChanged) {
                scaleBeforeRotating = getScaleFromMatrix();
            }
            return getScaleBeforeRotating() * stickerOriginalHeight;
        }

        return getScaleFromMatrix() * stickerOriginalHeight;
    }

    /**
     * Reads MSCALE_X only, so it equals the true scale only while unrotated; its sign shows the
     * mirrored state.
     */
    public float getScaleFromMatrix(){
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Absolute value so a mirrored sticker still gives a positive fraction, e.g. width -100 in a
     * 400 px container gives 0.25.
     */
    public float getRelativeWidthToContainer() {
        return Math.abs(getWidth() / containerW);
    }

    /*
    * X position relative to the container width, taken from the matrix translation (MTRANS_X).
    * */
    public float getRelativeXPos() {
        return getXValueFromMatrix() / containerW;
    }

    /*
    * Y position relative to the container height, taken from the matrix translation (MTRANS_Y).
    * */
    public float getRelativeYPos() {
        return getYValueFromMatrix() / containerH;
    }

    /**
     * Returns "0:0" when either video dimension is not positive.
     */
    public String calcPositionForVid(int vidWidth, int vidHeight) {
        String positionString = "0:0";

        if(vidWidth > 0 && vidHeight > 0) {
            // Example: relative x 0.5 and video width 640 give 320; a mirrored sticker a quarter
            // of the container wide then moves back 160 to 160.
            int xPosition = Math.round(getRelativeXPos() * vidWidth);

            if (isMirrored() && !isRotated()) {
                // A mirrored sticker's translation is on its right edge, so shift left by its width.
                xPosition -= Math.round(getRelativeWidthToContainer() * vidWidth);
            }

            int yPosition = Math.round(getRelativeYPos() * vidHeight);
            positionString = xPosition + ":" + yPosition;
        }


        return positionString;
    }

    /**
     * Width scales the container fraction to the video, and height follows the drawable's own
     * aspect ratio. Example: original 200x100 (ratio 0.5), relative width 0.25 and video width 640
     * give "160:80"; a non-positive video width returns the original size.
     */
    public String calcSizeForVid(int vidWidth) {
        String resultSize = stickerOriginalWidth +  ":" + stickerOriginalHeight;
        float stickerRatio = (float) stickerOriginalHeight / stickerOriginalWidth;

        if(vidWidth > 0) {
            int widthForVid = Math.round(getRelativeWidthToContainer() * vidWidth);
            int heightForVid = Math.round(widthForVid * stickerRatio);

            resultSize = widthForVid + ":" + heightForVid;
        }

        return resultSize;
    }

    public boolean isRotated() {
        return rotationDeg != 0;
    }

    /**
     * Multi-line debug text of the derived values; computing the width here can snapshot
     * scaleBeforeRotating as a side effect while rotated.
     */
    public String printValues() {
        String newline = System.getProperty("line.separator");
        String realXYPos = "Real Position: x=" + getXValueFromMatrix() + ", y=" + getYValueFromMatrix();
        String relXYPos = "Relative position: x=" + getRelativeXPos() + ", y=" + getRelativeYPos();
        String matrixScale = "MSCALE_X from matrix (getScaleFromMatrix): " + getScaleFromMatrix();
        String scaleBeforeRot = "Scale before rotation: " + getScaleBeforeRotating();
        String width = "Width: " + getWidth();
        String relWidth = "Relative width: " + getRelativeWidthToContainer();
        String rotation = "Rotation: " + getRotationDegrees();
        String maxRotReached = "Max rotation reached: " + rotationLimitReached();
        String flipped = "Is mirrored?: " + isMirrored();
        return " Sticker {" + newline
                + realXYPos + newline
                + relXYPos + newline
                + matrixScale + newline
                + scaleBeforeRot + newline
                + width + newline
                + relWidth + newline
                + rotation + newline
                + maxRotReached + newline
                + flipped + newline
                + "}" + newline;
    }

    public boolean isScaleTooSmall() {
        return false;
    }

}
