/*
 * Drives one video through creation on a single screen whose sections showStep swaps. The user
 * trims the picked video, and TrimVideoTask cuts and rescales that part with ffmpeg and grabs its
 * last frame as the thug moment. The user then adds stickers, a sound, a watermark and zoom
 * through dialogs and managers whose callbacks fill this activity's fields. startCreation passes
 * all of them to CreateVideoIntentService, whose progress comes back as local broadcasts to
 * onCreationBroadcast until the done section shows. A notification can also reopen the screen
 * straight at processing or done.
 */
package be.torretec.thuglifemaker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import be.torretec.thuglifemaker.dialogs.DialogMakeThugSound;
import be.torretec.thuglifemaker.dialogs.DialogStickerPositioning;
import be.torretec.thuglifemaker.dialogs.DialogZoomChooser;
import be.torretec.thuglifemaker.helper.CreationSteps;
import be.torretec.thuglifemaker.helper.FFmpegHelper;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.managers.ThugSoundsManager;
import be.torretec.thuglifemaker.managers.ThugWatermarksManager;
import be.torretec.thuglifemaker.models.Sticker;
import be.torretec.thuglifemaker.models.ThugSound;
import be.torretec.thuglifemaker.models.ThugWatermark;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;

/**
 * The creation screen: walks through the CreationSteps one at a time, from trimming the picked
 * video to the finished thug life video, which CreateVideoIntentService makes.
 */
public class CreateVideoActivity extends Activity implements FFmpegHelper.OnFFmpegProcessingListener,
        ThugSoundsManager.ThugSoundsManagerListener, ThugWatermarksManager.ThugWatermarksManagerListener,
        DialogStickerPositioning.OnStickerDialogClosed, DialogZoomChooser.ZoomOptionsListener,
        DialogMakeThugSound.ThugSoundsMakerListener {

    private static final String TAG = "CreateVideoActivity";
    /**
     * Intent extra key under which MainActivity passes the picked video's file path; read in
     * onCreate.
     */
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    /** The watermark positions in the order of the position spinner's entries. */
    private static final String[] WATERMARK_POSITIONS = {Helper.PositionOptions.BOTTOM_RIGHT,
            Helper.PositionOptions.BOTTOM_LEFT, Helper.PositionOptions.BOTTOM_CENTER,
            Helper.PositionOptions.TOP_RIGHT, Helper.PositionOptions.TOP_LEFT, Helper.PositionOptions.TOP_CENTER};
    /**
     * Paired by index with STICKER_TYPES: the button at index i opens the sticker dialog for the
     * type at index i, so both arrays must keep the same length and order.
     */
    private static final int[] STICKER_BUTTONS = {R.id.glassesBtn, R.id.cigarettesBtn, R.id.hatsBtn, R.id.chainsBtn};
    private static final Sticker.StickerType[] STICKER_TYPES = {Sticker.StickerType.GLASSES,
            Sticker.StickerType.CIGARETTES, Sticker.StickerType.HATS, Sticker.StickerType.CHAINS};

    /**
     * One root view per step; showStep shows exactly the one that matches the current step and
     * hides the rest.
     */
    private View mTrimmingSection, mTrimProcessingSection, mThugMomentSection, mCustomizationSection,
            mProcessingSection, mDoneSection;
    private VideoView mVideoView, mDoneVideoView;
    private SeekBar mTrimSeekBar;
    private TextView mTrimInfoTextView, mCreationTaskTextView;
    private ProgressBar mTrimProgressBar, mCreationProgressBar;
    private ImageView mThugMomentImageView;

    /**
     * The picked source video; stays null when the screen was opened from a notification.
     */
    private String mVideoPath;
    /**
     * Trim bounds in milliseconds of the source video, taken from the seek bar; the trim is
     * accepted only when mTrimEnd > mTrimStart.
     */
    private int mTrimStart = 0;
    private int mTrimEnd = 0;
    /**
     * Source metadata from ffmpeg; stays an empty Bundle when reading fails, which makes
     * outputSizeFor fall back to 640x360.
     */
    private Bundle mOrgVidMetaData = new Bundle();
    /**
     * "WxH" size of every video the creation makes; set by TrimVideoTask from the source metadata.
     */
    private String mOutputSize = "640x360";
    /**
     * Temp files named with the trim's timestamp, so each new trim writes new files instead of
     * reusing earlier ones.
     */
    private String mTrimmedVidPath;
    private String mThugMomentPath;
    /**
     * Pixel size of the decoded thug moment image, handed to the sticker dialog.
     */
    private int mThugMomentW, mThugMomentH;

    private ThugSoundsManager mSoundsManager;
    /**
     * Chosen sound; mSoundDuration is its length in ms, or 0 when it could not be read.
     */
    private String mSoundPath;
    private int mSoundDuration = 0;
    private String mWatermarkPath;
    /**
     * One of the PositionOptions strings; starts as the spinner's first entry.
     */
    private String mWatermarkPos = Helper.PositionOptions.BOTTOM_RIGHT;
    /**
     * Options for the zoom dialog; onZoomOptionsChanged replaces the whole Bundle, and the zoom
     * button puts the image path into it before each opening.
     */
    private Bundle mZoomOptions = new Bundle();
    /**
     * At most one placed sticker per type; placing a new one of the same type replaces the old.
     */
    private EnumMap<Sticker.StickerType, Sticker> mStickers = new EnumMap<>(Sticker.StickerType.class);
    /**
     * Set by the first failure broadcast and never reset, so later broadcasts for this screen are
     * ignored.
     */
    private boolean mCreationFailed = false;

    /**
     * Receives the service's progress broadcasts; registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver mCreationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCreationBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_video);
        // Loads the sticker, watermark and sound lists and copies their files before any dialog or
        // manager reads them.
        Helper.loadAppData(getApplicationContext());
        // TrimVideoTask and the service use this shared runner, and its processing callbacks come
        // back to onFfmpegProcessing here.
        Helper.ffmpegHelper = new FFmpegHelper(this);

        mTrimmingSection = findViewById(R.id.trimmingSection);
        mTrimProcessingSection = findViewById(R.id.trimProcessingSection);
        mThugMomentSection = findViewById(R.id.thugMomentSection);
        mCustomizationSection = findViewById(R.id.customizationSection);
        mProcessingSection = findViewById(R.id.processingSection);
        mDoneSection = findViewById(R.id.doneSection);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mDoneVideoView = (VideoView) findViewById(R.id.doneVideoView);
        mTrimSeekBar = (SeekBar) findViewById(R.id.trimSeekBar);
        mTrimInfoTextView = (TextView) findViewById(R.id.trimInfoTextView);
        mTrimProgressBar = (ProgressBar) findViewById(R.id.trimProgressBar);
        mThugMomentImageView = (ImageView) findViewById(R.id.thugMomentImageView);
        mCreationTaskTextView = (TextView) findViewById(R.id.creationTaskTextView);
        mCreationProgressBar = (ProgressBar) findViewById(R.id.creationProgressBar);

        // Listeners go on before the first showStep, because showStep(TRIMMING) starts playback
        // and the prepared listener sets the seek bar's range.
        setUpTrimming();
        setUpCustomization();

        // Listens for two actions: progress and completion updates, and the zero-progress flag
        // handled first in onCreationBroadcast.
        IntentFilter filter = new IntentFilter("be.torretec.CREATEVIDEO");
        filter.addAction("be.torretec.CREATEVIDEO_STAG");
        // A local broadcast reaches only receivers in this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCreationReceiver, filter);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("_originkey", false)) {
            // Opened from one of the service's notifications
            if (intent.getBundleExtra("_orgVidMetaData") != null) {
                // Kept so that this screen holds the source metadata even when it opens without
                // trimming.
                mOrgVidMetaData = intent.getBundleExtra("_orgVidMetaData");
            }
            if (intent.getStringExtra("_creationvideopath") != null) {
                // A finished video path means the creation is over, so the screen opens straight
                // at the done section.
                showDone(intent.getStringExtra("_creationvideopath"));
            } else {
                mThugMomentPath = intent.getStringExtra("_thugmomentpath");
                // Still processing: shows the thug moment and the progress section, and later
                // broadcasts update it.
                mThugMomentImageView.setImageBitmap(BitmapFactory.decodeFile(mThugMomentPath));
                showStep(CreationSteps.VIDEO_PROCESSING);
            }
        } else {
            mVideoPath = intent.getStringExtra(EXTRA_VIDEO_PATH);
            // Preparing this video fires the prepared listener from setUpTrimming, which sets the
            // seek bar's range.
            mVideoView.setVideoPath(mVideoPath);
            showStep(CreationSteps.TRIMMING);
        }
    }

    /**
     * Only TRIMMING plays the source video; every other step pauses it, so going back to trimming
     * restarts playback.
     */
    private void showStep(CreationSteps step) {
        Log.v(TAG, "Step: " + step);
        mTrimmingSection.setVisibility(step == CreationSteps.TRIMMING ? View.VISIBLE : View.GONE);
        mTrimProcessingSection.setVisibility(step == CreationSteps.TRIM_PROCESSING ? View.VISIBLE : View.GONE);
        // The thug moment image stays on screen from choosing it through processing, above
        // whichever section is active.
        mThugMomentImageView.setVisibility(step == CreationSteps.CHOOSING_THUGMOMENT
                || step == CreationSteps.CUSTOMIZATION || step == CreationSteps.VIDEO_PROCESSING ? View.VISIBLE : View.GONE);
        mThugMomentSection.setVisibility(step == CreationSteps.CHOOSING_THUGMOMENT ? View.VISIBLE : View.GONE);
        mCustomizationSection.setVisibility(step == CreationSteps.CUSTOMIZATION ? View.VISIBLE : View.GONE);
        mProcessingSection.setVisibility(step == CreationSteps.VIDEO_PROCESSING ? View.VISIBLE : View.GONE);
        mDoneSection.setVisibility(step == CreationSteps.DONE ? View.VISIBLE : View.GONE);
        if (step == CreationSteps.TRIMMING) {
            mVideoView.start();
        } else {
            mVideoView.pause();
        }
    }

    // ===== TRIMMING =====

    private void setUpTrimming() {
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek bar runs in milliseconds, from 0 to the video's duration.
                mTrimSeekBar.setMax(mp.getDuration());
                // The end stays where it was when the user comes back to choose another one
                if (mTrimEnd == 0) {
                    mTrimEnd = mp.getDuration();
                }
                updateTrimInfo();
            }
        });
        mTrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag seeks the video; changes made in code do not.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while dragging keeps the picked frame on screen rather than playing on
                // from it.
                mVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.setStartBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start and end both come from the seek bar's current position; the two can be set
                // in any order, and the Next button checks them.
                mTrimStart = mTrimSeekBar.getProgress();
                updateTrimInfo();
            }
        });
        findViewById(R.id.setEndBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTrimEnd = mTrimSeekBar.getProgress();
                updateTrimInfo();
            }
        });
        findViewById(R.id.trimNextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An end equal to or before the start makes an empty or negative cut; for example
                // start 8000 and end 5000 show the bad trim message and stay on this step.
                if (mTrimEnd <= mTrimStart) {
                    Toast.makeText(CreateVideoActivity.this, getString(R.string.msg_bad_trim), Toast.LENGTH_LONG).show();
                } else {
                    // Cutting runs off the UI thread, and onPreExecute switches to the trim
                    // processing section first.
                    new TrimVideoTask().execute();
                }
            }
        });
    }

    /**
     * Shows both bounds as MM:SS, e.g. 83456 ms as "01:23".
     */
    private void updateTrimInfo() {
        mTrimInfoTextView.setText(getString(R.string.trim_info,
                Helper.milliSecondsToFormatMMSS(mTrimStart), Helper.milliSecondsToFormatMMSS(mTrimEnd)));
    }

    /** The output size "WxH": the video's shown size with its long side 640, in even numbers. */
    private static String outputSizeFor(Bundle metaData) {
        int width = metaData.getInt(FFmpegHelper.FFmpegVideoMetadata.WIDTH);
        int height = metaData.getInt(FFmpegHelper.FFmpegVideoMetadata.HEIGHT);
        // Missing metadata reads as 0 from the Bundle, so an unread video gets the default size.
        if (width <= 0 || height <= 0) {
            return "640x360";
        }
        // A rotation of 90 or 270 (or -90) means the shown video is upright portrait, so the
        // stored width and height are swapped.
        if (Math.abs(metaData.getInt(FFmpegHelper.FFmpegVideoMetadata.ROTATION)) % 180 == 90) {
            int swap = width;
            width = height;
            height = swap;
        }
        float scale = 640f / Math.max(width, height);
        // Halving, rounding and doubling gives even sides, e.g. 720x480 scales by 0.889 to 640 by
        // 426.67, then round(213.33) * 2 = 426, so "640x426"; 1920x1080 turned 90 gives "360x640".
        return (Math.round(width * scale / 2) * 2) + "x" + (Math.round(height * scale / 2) * 2);
    }

    /**
     * TRIM_PROCESSING: cuts the kept part at the output size, 25 fps and AAC audio (as the
     * service's concat needs), then takes its last frame as the thug moment image.
     */
    private class TrimVideoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showStep(CreationSteps.TRIM_PROCESSING);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The application context outlives the activity, while the task keeps running in the
            // background.
            Context ctx = getApplicationContext();
            try {
                // A failed read keeps the earlier metadata, which at first is the empty Bundle.
                mOrgVidMetaData = Helper.ffmpegHelper.getVideoMetadata(ctx, mVideoPath);
            } catch (IOException e) {
                Log.e(TAG, "Could not read the video's metadata", e);
            }
            mOutputSize = outputSizeFor(mOrgVidMetaData);
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            mTrimmedVidPath = Helper.getTempFolderPath() + "temp_trimmed_" + timeStamp + ".mp4";
            // Placing -ss before -i seeks the input, and -t is the kept duration, e.g. start 2000
            // and end 7500 give "-t 00:00:05.500"; "640x360" becomes the filter size "640:360".
            String[] trimCmd = {"ffmpeg", "-y", "-ss", Helper.milliSecondsToFormat(mTrimStart), "-i", mVideoPath,
                    "-t", Helper.milliSecondsToFormat(mTrimEnd - mTrimStart), "-vf", "scale=" + mOutputSize.replace('x', ':') + ",setsar=1",
                    "-r", "25", "-c:v", "mpeg4", "-b:v", "4000k", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-ar", "44100", "-ac", "2", mTrimmedVidPath};
            // The boolean result of the step is judged below by whether the output file exists,
            // not by what this call returns.
            Helper.ffmpegHelper.executeCommand(ctx, trimCmd, mTrimProgressBar, true, "trimVideo");
            if (!new File(mTrimmedVidPath).exists()) {
                return false;
            }
            mThugMomentPath = Helper.getTempFolderPath() + "temp_thug_moment_" + timeStamp + ".png";
            // Every decoded frame of the last second overwrites the image, so the last one stays
            String[] frameCmd = {"ffmpeg", "-y", "-sseof", "-1", "-i", mTrimmedVidPath, "-update", "1", mThugMomentPath};
            Helper.ffmpegHelper.executeCommand(ctx, frameCmd, null, true, "thugMomentFrame");
            return new File(mThugMomentPath).exists();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the user is back at trimming with the same bounds, so Next can simply be
            // tried again.
            if (!success) {
                Toast.makeText(CreateVideoActivity.this, getString(R.string.trim_failed), Toast.LENGTH_LONG).show();
                showStep(CreationSteps.TRIMMING);
                return;
            }
            Bitmap thugMoment = BitmapFactory.decodeFile(mThugMomentPath);
            // The image's own pixel size is kept, because the sticker dialog positions stickers in
            // these coordinates.
            mThugMomentW = thugMoment.getWidth();
            mThugMomentH = thugMoment.getHeight();
            mThugMomentImageView.setImageBitmap(thugMoment);
            showStep(CreationSteps.CHOOSING_THUGMOMENT);
        }
    }

    @Override
    public void onFfmpegProcessing(boolean isFfmpegProcessing, boolean isIndeterminateProgress, boolean isZoompanFilterIncluded) {
        // Only the trim progress bar follows the shared runner here; creation progress arrives
        // through broadcasts instead.
        mTrimProgressBar.setIndeterminate(isIndeterminateProgress);
    }

    // ===== CHOOSING_THUGMOMENT and CUSTOMIZATION =====

    private void setUpCustomization() {
        findViewById(R.id.momentBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back keeps mTrimStart and mTrimEnd, and the next trim makes new temp
                // files.
                showStep(CreationSteps.TRIMMING);
            }
        });
        findViewById(R.id.momentNextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCustomization();
            }
        });
        for (int i = 0; i < STICKER_BUTTONS.length; i++) {
            // Copied into a final local so that each listener keeps its own type.
            final Sticker.StickerType type = STICKER_TYPES[i];
            findViewById(STICKER_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStickerDialog(type);
                }
            });
        }
        ((Spinner) findViewById(R.id.watermarkPositionSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes WATERMARK_POSITIONS, so the spinner's entries must
                // list the positions in the same order.
                mWatermarkPos = WATERMARK_POSITIONS[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.zoomBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Added on each click, because onZoomOptionsChanged swaps in a Bundle that may
                // lack the path.
                mZoomOptions.putString("img_path", mThugMomentPath);
                DialogZoomChooser.newInstance(mZoomOptions).show(getFragmentManager(), "DialogZoomChooser");
            }
        });
        findViewById(R.id.createBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreation();
            }
        });
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The done video's path is stored as the button's tag by showDone.
                Helper.shareVideo(CreateVideoActivity.this, (String) view.getTag());
            }
        });
        findViewById(R.id.myVideosBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateVideoActivity.this, MainActivity.class);
                // Clears the activities above an existing MainActivity, so going back does not
                // return to this finished screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    private void startCustomization() {
        // The sound and watermark lists are built only on the first entry; coming back after a new
        // trim keeps the earlier lists and choices.
        if (mSoundsManager == null) {
            mSoundsManager = new ThugSoundsManager(this, (LinearLayout) findViewById(R.id.soundsContainer));
            mSoundsManager.createSoundsList();
            new ThugWatermarksManager(this, (LinearLayout) findViewById(R.id.watermarksContainer)).createWatermarksList();
        }
        showStep(CreationSteps.CUSTOMIZATION);
    }

    private void openStickerDialog(Sticker.StickerType type) {
        Bundle args = new Bundle();
        args.putString("thugMomentImgPath", mThugMomentPath);
        args.putInt("thuglifeMomentW", mThugMomentW);
        args.putInt("thuglifeMomentH", mThugMomentH);
        args.putSerializable("stickerType", type);
        Sticker placed = mStickers.get(type);
        // 0 tells the dialog that no sticker of this type has been placed yet; otherwise it gets
        // the current one's resource id.
        args.putInt("stickerResourceId", placed != null ? placed.getResourceId() : 0);
        DialogStickerPositioning.newInstance(args).show(getFragmentManager(), "DialogStickerPositioning");
    }

    @Override
    public void onStickerPositionedFinished(Sticker sticker) {
        mStickers.put(sticker.getStickerType(), sticker);
    }

    @Override
    public void onNoStickersFound(Sticker.StickerType stickerType) {
        Toast.makeText(this, getString(R.string.no_stickers_of_type, stickerType.name().toLowerCase(Locale.ROOT)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWatermarkSelected(ThugWatermark thugWatermark) {
        mWatermarkPath = thugWatermark.getFilePath();
    }

    @Override
    public void onZoomOptionsChanged(Bundle extras) {
        // Any change from the dialog switches zoom on for the creation.
        extras.putBoolean("zoom_enabled", true);
        mZoomOptions = extras;
    }

    // ===== Sounds =====

    @Override
    public void onSoundSelected(String soundFilePath) {
        mSoundPath = soundFilePath;
        // Reset first so that a failed read leaves 0, not the previous sound's length.
        mSoundDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(soundFilePath);
            // The retriever gives the duration as a string of milliseconds, or null when it isn't
            // known.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                mSoundDuration = Integer.parseInt(duration);
            }
        } catch (Exception e) {
            Log.v(TAG, "Could not read the duration of " + soundFilePath);
        } finally {
            try {
                // Released in every case, since the retriever holds native resources.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onErrorLoadingSounds() {
        Toast.makeText(this, getString(R.string.error_loading_sounds), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestingNewSound() {
        // Both requests open the same system picker; its result comes back in onActivityResult.
        openAudioPicker();
    }

    @Override
    public void onUserWantSelectAnotherMusic() {
        openAudioPicker();
    }

    private void openAudioPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, ThugSoundsManager.PICK_AUDIO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ThugSoundsManager.PICK_AUDIO_REQUEST && resultCode == RESULT_OK && data != null) {
            // A content URI is copied into the temp folder first, so the audio trimmer gets a file
            // path.
            mSoundsManager.launchAudioTrimmer(Helper.getPathFromPickedUri(this, data.getData()));
        }
    }

    @Override
    public void onUserWantsToTrimAgain(String path) {
        mSoundsManager.launchAudioTrimmer(path);
    }

    @Override
    public void onOwnSoundCreated(ThugSound sound) {
        mSoundsManager.userCreatedOwnSound(sound);
    }

    @Override
    public void onSoundError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    // ===== VIDEO_PROCESSING and DONE =====

    private void startCreation() {
        // Stops any sound preview before creation begins.
        mSoundsManager.pauseSounds();
        ArrayList<Integer> stickerIds = new ArrayList<>();
        // EnumMap values come out in StickerType declaration order, so the service gets one
        // resource id per placed type in that order.
        for (Sticker sticker : mStickers.values()) {
            stickerIds.add(sticker.getResourceId());
        }
        Intent intent = new Intent(this, CreateVideoIntentService.class);
        // The thug moment path goes as the intent's data, and every other choice goes as an extra
        // under the keys the service reads.
        intent.setData(Uri.parse(mThugMomentPath));
        intent.putExtra("_trimmedVidPath", mTrimmedVidPath);
        intent.putExtra("_outputSize", mOutputSize);
        intent.putExtra("_orgVidMetaData", mOrgVidMetaData);
        intent.putExtra("_soundPath", mSoundPath);
        intent.putExtra("_soundDuration", mSoundDuration);
        intent.putExtra("_thugWatermarkPath", mWatermarkPath);
        intent.putExtra("_thugWatermarkPos", mWatermarkPos);
        intent.putExtra("_zoomOptions", mZoomOptions);
        intent.putIntegerArrayListExtra("_stickersList", stickerIds);
        // The service works apart from this activity, and the screen follows it only through
        // broadcasts.
        startService(intent);
        mCreationTaskTextView.setText(getString(R.string.preparing));
        showStep(CreationSteps.VIDEO_PROCESSING);
    }

    private void onCreationBroadcast(Intent intent) {
        // A failure ends the creation: progress that the service still sends doesn't hide it
        if (mCreationFailed) {
            return;
        }
        // The zero-progress action only toggles indeterminate mode and carries no other fields.
        if ("be.torretec.CREATEVIDEO_STAG".equals(intent.getAction())) {
            // Indeterminate while the service's progress is zero
            mCreationProgressBar.setIndeterminate(intent.getBooleanExtra("_creationprogresszero", false));
            return;
        }
        // A failure stops the bar animating and leaves the failure text in place of the task name.
        if (intent.getBooleanExtra("_creationfailed", false)) {
            mCreationFailed = true;
            mCreationProgressBar.setIndeterminate(false);
            mCreationTaskTextView.setText(getString(R.string.creation_failed));
            return;
        }
        int current = intent.getIntExtra("_creationcurrentprogress", 0);
        int total = intent.getIntExtra("_creationtotalprogress", 0);
        String videoPath = intent.getStringExtra("_creationvideopath");
        // Completion needs all three: a positive total, current equal to it and the video path;
        // e.g. 5 of 5 with a path opens done, while 5 of 5 without one only updates the bar.
        if (total > 0 && current == total && videoPath != null) {
            showDone(videoPath);
            return;
        }
        if (total > 0) {
            mCreationProgressBar.setMax(total);
            // A negative current is shown as 0.
            mCreationProgressBar.setProgress(Math.max(0, current));
        }
        // The task text changes only when the broadcast names a task, so a progress-only update
        // keeps the last one.
        if (intent.getStringExtra("_creationcurrenttask") != null) {
            mCreationTaskTextView.setText(intent.getStringExtra("_creationcurrenttask"));
        }
    }

    private void showDone(String videoPath) {
        // The share button reads this tag when clicked.
        findViewById(R.id.shareBtn).setTag(videoPath);
        mDoneVideoView.setVideoPath(videoPath);
        mDoneVideoView.start();
        showStep(CreationSteps.DONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when customization was never reached, e.g. when opened from a notification.
        if (mSoundsManager != null) {
            mSoundsManager.pauseSounds();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown so that no broadcast reaches the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCreationReceiver);
        if (mSoundsManager != null) {
            // Lets the sounds manager free what it holds, once this screen is gone.
            mSoundsManager.cleanUp();
        }
        super.onDestroy();
    }
}
