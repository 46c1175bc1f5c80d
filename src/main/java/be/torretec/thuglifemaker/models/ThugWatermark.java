/*
 * Describes a watermark image by file path, resource id and native size, and sizes it for a video.
 * Its width becomes a fixed fraction of the video width, chosen by whether the video is landscape,
 * portrait or square, and its height follows the image's own aspect ratio.
 */
package be.torretec.thuglifemaker.models;

import android.content.Context;

import be.torretec.thuglifemaker.helper.Helper;

public class ThugWatermark {
    private String filePath;
    private String fileName;
    private int width;
    private int height;
    private int resourceId;
    /**
     * Fractions of the video width the watermark spans, one per video orientation.
     */
    private float relativeWidthForLandscapeVideo;
    private float relativeWidthForSquareVideo;
    private float relativeWidthForPortraitVideo;
    private float aspectRatioForHeightCalcs;

    public ThugWatermark(Context context, int resourceId, String fileName, int width, int height, float relativeWidthForLandscapeVideo, float relativeWidthForSquareVideo, float relativeWidthForPortraitVideo) {
        this.filePath = Helper.getWatermarksFolderPath(context) + fileName;
        this.resourceId = resourceId;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.relativeWidthForLandscapeVideo = relativeWidthForLandscapeVideo;
        this.relativeWidthForSquareVideo = relativeWidthForSquareVideo;
        this.relativeWidthForPortraitVideo = relativeWidthForPortraitVideo;
        // Height over width, computed once so scaled heights keep the image's proportions.
        this.aspectRatioForHeightCalcs = this.height / (float) this.width;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns "w:h" in video pixels. Example: a 1280x720 video with landscape fraction 0.2 gives
     * width 256, and a 400x100 image (ratio 0.25) then gives height 64, so "256:64". If either
     * video dimension is 0 the native size is returned.
     */
    public String getLogoScaleTo(int videoWidth, int videoHeight) {
        int logoWidth = this.width;
        int logoHeight = this.height;

        if(videoWidth != 0 && videoHeight != 0) {
            if(videoWidth > videoHeight) { // Landscape
                logoWidth = Math.round(videoWidth * relativeWidthForLandscapeVideo);
            } else if(videoWidth < videoHeight) { // Portrait
                logoWidth = Math.round(videoWidth * relativeWidthForPortraitVideo);
            } else { // Square
                logoWidth = Math.round(videoWidth * relativeWidthForSquareVideo);
            }

            logoHeight = Math.round(logoWidth * aspectRatioForHeightCalcs);
        }

        return logoWidth + ":" + logoHeight;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getResourceId() {
        return resourceId;
    }
}
