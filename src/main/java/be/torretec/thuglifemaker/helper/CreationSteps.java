package be.torretec.thuglifemaker.helper;

/**
 * Stages of creating a video; the shown code here only declares them, in the order listed.
 */
public enum CreationSteps {
    TRIMMING,
    TRIM_PROCESSING,
    CHOOSING_THUGMOMENT,
    CUSTOMIZATION,
    VIDEO_PROCESSING,
    DONE
}
