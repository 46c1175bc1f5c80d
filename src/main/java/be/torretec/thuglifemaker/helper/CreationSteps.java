package be.torretec.thuglifemaker.helper;

/**
 * Stages of creating a video, in the order they follow.
 */
public enum CreationSteps {
    TRIMMING,
    TRIM_PROCESSING,
    CHOOSING_THUGMOMENT,
    CUSTOMIZATION,
    VIDEO_PROCESSING,
    DONE
}
