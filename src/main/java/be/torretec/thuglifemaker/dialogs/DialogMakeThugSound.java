/*
 * Lets the user cut a clip out of an audio file inside a dialog, in three steps: pick a start
 * point while it plays, pick an end point, then keep or drop the trimmed result. A MediaPlayer
 * plays the source, and a Handler runnable polls its position every 100 ms to move the seek bar
 * and the time labels. The done button's meaning depends on three flags set in order (start
 * selected, end selected, creation finished). The end step launches an AsyncTask that runs an
 * ffmpeg command through the shared helper. When the trim returns, the player is swapped for one
 * on the new file, and every outcome reaches the hosting activity through the listener interface
 * it must implement.
 */
package be.torretec.thuglifemaker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.helper.FFmpegHelper;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.managers.ThugSoundsManager;
import be.torretec.thuglifemaker.models.ThugSound;
import be.torretec.thuglifemaker.models.ThugUserSound;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class is its own prepared, click and seek-bar listener, so clicks from every view arrive in
 * onClick and are told apart there by view id.
 */
public class DialogMakeThugSound extends DialogFragment implements MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "DialogMakeThugSound";
    private RelativeLayout mTrimAudioSection, mLoadingScreen, mBackBtn;
    private TextView mDialogTitle, mTotalDurationTextView, mCurrentAudioTimeTextView;
    private TextView mTrimStartTextView, mTrimEndTextView, mInstructionsTextView, mTrimStartLabel, mTrimEndLabel;
    private SeekBar mAudioSeekBar;
    private ImageView mAudioPlayPauseBtn;
    /**
     * Static, so newInstance sets it for all instances rather than keeping it in the arguments
     * bundle; each instance uses whatever helper was stored last.
     */
    private static FFmpegHelper ffmpegHelper;
    private Button mTrimDoneBtn, mCancelBtn;
    private ProgressBar mProgressBar;

    private MediaPlayer mediaPlayer;

    private String mOriginalAudioPath;
    private String mTrimmedAudioPath;

    private ThugSoundsMakerListener mListener;

    /**
     * Trim points are in milliseconds of the source audio. onPrepared sets mAudioEndTime to the
     * whole duration, so step 1's length check measures from the chosen start to the end of the
     * file.
     */
    private int mAudioStartTime = 0;
    private int mAudioEndTime = 0;

    /**
     * These three flags are set in the order start, end, finished, and together they select which
     * step the done and cancel branches of onClick run.
     */
    private boolean mCreationFinished = false;
    private boolean mStartPointSelected = false;
    private boolean mEndPointSelected = false;

    /**
     * Only the path goes into the arguments bundle; the helper goes into the static field.
     */
    public static DialogMakeThugSound newInstance(String path, FFmpegHelper ffp) {
        DialogMakeThugSound dialogThugSound = new DialogMakeThugSound();

        Bundle args = new Bundle();
        args.putString("path", path);
        dialogThugSound.setArguments(args);

        ffmpegHelper = ffp;

        return dialogThugSound;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reads back the path that newInstance stored in the arguments.
        mOriginalAudioPath = getArguments().getString("path");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialog = inflater.inflate(R.layout.dialog_make_thug_sound, null);

        mTrimAudioSection = (RelativeLayout) dialog.findViewById(R.id.trimAudioSection);
        mDialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);

        mTrimDoneBtn = (Button) dialog.findViewById(R.id.trimAudioDoneBtn);
        mTrimDoneBtn.setOnClickListener(this);

        mCancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(this);

        mAudioSeekBar = (SeekBar) dialog.findViewById(R.id.audioSeekBar);
        mAudioSeekBar.setOnSeekBarChangeListener(this);

        mTotalDurationTextView = (TextView) dialog.findViewById(R.id.audioTotalDurLabel);
        mCurrentAudioTimeTextView = (TextView) dialog.findViewById(R.id.audioCurrentDurLabel);

        mTrimStartTextView = (TextView) dialog.findViewById(R.id.inpointTimeLabel);
        mTrimStartTextView.setOnClickListener(this);

        mTrimEndTextView = (TextView) dialog.findViewById(R.id.endpointTimeLabel);
        mTrimEndTextView.setOnClickListener(this);
        // The end-point widgets stay hidden until step 1 accepts a start point.
        mTrimEndTextView.setVisibility(View.GONE);

        mTrimStartLabel = (TextView) dialog.findViewById(R.id.startTextView);
        mTrimStartLabel.setOnClickListener(this);

        mTrimEndLabel = (TextView) dialog.findViewById(R.id.endTextView);
        mTrimEndLabel.setOnClickListener(this);
        mTrimEndLabel.setVisibility(View.GONE);

        mAudioPlayPauseBtn = (ImageView) dialog.findViewById(R.id.audioPlayBtn);
        mAudioPlayPauseBtn.setOnClickListener(this);

        mInstructionsTextView = (TextView) dialog.findViewById(R.id.stepsTextView);
        mLoadingScreen = (RelativeLayout) dialog.findViewById(R.id.loadingAudioScreen);
        mLoadingScreen.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) dialog.findViewById(R.id.audioProgressBar);

        mBackBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        mBackBtn.setOnClickListener(this);

        builder.setView(dialog);
        Dialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** Start prepare Mediaplayer **/
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(mOriginalAudioPath));
        // MediaPlayer.create returns null when it cannot open the uri. In that case the error is
        // reported and a dismiss is requested, and the built dialog is still returned.
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(this);
        } else {
            mListener.onSoundError(getResources().getString(R.string.cant_create_audio));
            closeThugSoundDialog();
        }

        return alertDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity lacks the listener, because every result
            // leaves the dialog through it.
            mListener = (ThugSoundsMakerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ThugSoundsMakerListener");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback and seek-bar polling start as soon as the player is ready.
        mediaPlayer.start();
        updateSeekBar();
        mAudioPlayPauseBtn.setImageResource(R.drawable.ic_pause_circle_outline_black);
        updateTotalDurationLabel();

        // Sets the end to the full length of the player that just became ready. That player is the
        // source during steps 1 and 2 and the trimmed file afterwards.
        mAudioEndTime = mediaPlayer.getDuration();
    }

    private void updateTotalDurationLabel() {
        int miliseconds = mediaPlayer.getDuration();
        String time = Helper.milliSecondsToFormatMMSS(miliseconds);

        mTotalDurationTextView.setText(time);
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; every tick of mUpdateTimeTask runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Queues one tick 100 ms from now. Each run queues the next tick itself, and removeCallbacks
     * drops every pending post of the runnable at once.
     */
    private void updateSeekBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private Runnable mUpdateTimeTask = new Runnable()
    {
        public void run()
        {
            // The seek bar counts in milliseconds: its max is the duration and its progress is the
            // current position.
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            updateCurrentPositionLabel();

            mAudioSeekBar.setMax((int) totalDuration);
            mAudioSeekBar.setProgress((int) currentDuration);

            // The last 150 ms count as the end. For a 30000 ms track, any position from 29850 on
            // rewinds to 0 and ends the polling loop.
            if (mAudioSeekBar.getProgress() >= (mAudioSeekBar.getMax()-150)) {
                mAudioSeekBar.setProgress(0);
                mediaPlayer.seekTo(0);
                updateSeekBar();
                updateCurrentPositionLabel();
                // This goes through the play/pause click handler so the button icon changes along
                // with the player state; a player that is paused already (the user dragged near the
                // end) stays paused.
                if (mediaPlayer.isPlaying())
                    mAudioPlayPauseBtn.performClick(); // pause playback
                // This also drops the tick that updateSeekBar queued a few lines above, so polling
                // stays stopped until the play button starts it again.
                mHandler.removeCallbacks(mUpdateTimeTask);
            } else {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Runs on every polling tick. Before a start point exists, the start label follows the
     * playhead. After that the start label stays fixed, and the end label follows the playhead
     * until the end point is chosen.
     */
    protected void updateCurrentPositionLabel() {
        String time = Helper.milliSecondsToFormatMMSS(mediaPlayer.getCurrentPosition());
        mCurrentAudioTimeTextView.setText(time);

        if (mStartPointSelected) {
            mTrimStartTextView.setText(Helper.milliSecondsToFormatMMSS(mAudioStartTime));

            if (mEndPointSelected) {
                mTrimEndTextView.setText(Helper.milliSecondsToFormatMMSS(mAudioEndTime));
            } else {
                mTrimEndTextView.setText(time);
            }
        } else {
            mTrimStartTextView.setText(time);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops an ffmpeg job that is still running when the view goes away, for example after a
        // dismiss during a trim.
        if (ffmpegHelper != null)
            ffmpegHelper.stopProcessing(getActivity().getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pausing through a click keeps the play/pause icon in step with the player.
            mAudioPlayPauseBtn.performClick();
        }

        // Stops polling while the fragment is in the background.
        if (mHandler != null)
            mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The current player is released on every dismiss path. Nulling it lets the null checks in
        // onPause and onClick skip it afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (mHandler != null)
            mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onClick(View v) {
        // Each branch handles one view id; the done button's branch then splits on the trim flags.
        int id = v.getId();

        if (id == R.id.audioPlayBtn) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mAudioPlayPauseBtn.setImageResource(R.drawable.ic_play_circle_outline_black);
                } else {
                    mediaPlayer.start();
                    mAudioPlayPauseBtn.setImageResource(R.drawable.ic_pause_circle_outline_black);
                    // Pausing leaves the polling loop running on a still position; pressing play
                    // makes sure a tick is queued.
                    updateSeekBar();
                }
            }
        } else if (id == R.id.cancelBtn) {
            // mediaPlayer is null when the trimmed sound could not be opened
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mAudioPlayPauseBtn.performClick();
            }

            // In approval mode, cancel offers a list of choices. In every earlier step it just
            // dismisses and drops any selection.
            if (mStartPointSelected && mEndPointSelected && mCreationFinished) {
                final String[] items;
                items = new String[] {
                        getString(R.string.redo_trim),
                        getString(R.string.select_another_music),
                        getString(R.string.leave_audio_dialog),
                        getString(R.string.cancel)
                };

                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.pick_choice))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The items map by index: 0 redoes the trim, 1 picks other music,
                                // 2 closes the dialog. Index 3, the cancel item, only closes the
                                // choice list and keeps this dialog open.
                                switch(which) {
                                    case 0:
                                        resetTrimming();
                                        break;

                                    case 1:
                                        chooseNewAudio();
                                        break;

                                    case 2:
                                        closeThugSoundDialog();
                                        break;

                                    default:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        })
                        .show();
            } else {
                dismiss();
            }
        } else if (id == R.id.trimAudioDoneBtn) {
            if (mediaPlayer != null) {
                // Step 1 takes the current playback position as the start. It is accepted only if
                // what remains up to mAudioEndTime is at least AUDIO_MIN_DURATION; starting at
                // 28000 ms in a 30000 ms file leaves 2000 ms to compare.
                if (!mStartPointSelected && !mEndPointSelected) {
                    mAudioStartTime = mediaPlayer.getCurrentPosition();
                    if ((mAudioEndTime-mAudioStartTime) < ThugSoundsManager.AUDIO_MIN_DURATION) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_audio_not_long_enough), Toast.LENGTH_LONG).show();
                    } else {
                        mStartPointSelected = true;
                        mInstructionsTextView.setText(getResources().getText(R.string.step_2_audio_text));
                        mTrimEndTextView.setVisibility(View.VISIBLE);
                        mTrimEndLabel.setVisibility(View.VISIBLE);
                        mBackBtn.setVisibility(View.VISIBLE);

                        // Resumes playback so the user can listen on to the end point.
                        if(!mediaPlayer.isPlaying())
                            mAudioPlayPauseBtn.performClick();

                        mTrimDoneBtn.setText(getString(R.string.done));
                    }
                } else if (mStartPointSelected && !mEndPointSelected) {
                    // Step 2 takes the current position as the end and refuses it with a toast
                    // when it lies before the start or the clip falls outside the min and max
                    // limits. For example, start 10000 and end 16000 give a 6000 ms clip to check.
                    // After a refusal the flags are unchanged, so done can be pressed again.
                    mAudioEndTime = mediaPlayer.getCurrentPosition();
                    int timeDiff = (mAudioEndTime-mAudioStartTime);

                    if (mAudioEndTime < mAudioStartTime) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.msg_bad_outpoint, Helper.milliSecondsToFormatMMSS(mAudioStartTime)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (timeDiff < ThugSoundsManager.AUDIO_MIN_DURATION) { // if audio is shorter than 4 secs
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_audio_not_long_enough), Toast.LENGTH_LONG).show();
                    } else if (timeDiff > ThugSoundsManager.AUDIO_MAX_DURATION) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.msg_audio_too_long, Helper.milliSecondsToFormatMMSS(mAudioStartTime)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // While the trim runs, Back is hidden and the dialog cannot be cancelled.
                        // audioTrimFinished makes it cancelable again.
                        mBackBtn.setVisibility(View.GONE);

                        mEndPointSelected = true;
                        // Playback pauses before the task starts. Until the task finishes, no done
                        // branch matches, because the end is selected but creation is not
                        // finished.
                        mediaPlayer.pause();

                        setCancelable(false);
                        (new TrimAudioTask(getActivity(), mOriginalAudioPath, mAudioStartTime, mAudioEndTime)).execute();
                    }
                } else if (mStartPointSelected && mEndPointSelected && mCreationFinished) {
                    // Step 3 pauses playback and asks yes or no. Both answers go to
                    // approvedTrimmedSound, which reports to the listener and dismisses.
                    if (mediaPlayer.isPlaying()) {
                        mAudioPlayPauseBtn.performClick();
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.save_sound))
                            .setMessage(getResources().getString(R.string.save_sound_text))
                            .setPositiveButton(getResources().getString(R.string.confirm_pos), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    approvedTrimmedSound(true);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.confirm_neg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    approvedTrimmedSound(false);
                                }
                            })
                            .show();
                }
            }
        } else if (id == R.id.inpointTimeLabel || id == R.id.startTextView){
            // Clicking a label seeks only once that point has been set; before then the click does
            // nothing.
            if (mStartPointSelected) {
                mediaPlayer.seekTo(mAudioStartTime);
            }
        } else if (id == R.id.endpointTimeLabel || id == R.id.endTextView){
            if (mEndPointSelected) {
                mediaPlayer.seekTo(mAudioEndTime);
            }
        } else if (id == R.id.backBtn){
            // Goes back to step 1. mAudioEndTime is the full length again, so a refused end does
            // not shorten the next step-1 length check.
            mStartPointSelected = false;
            mAudioEndTime = mediaPlayer.getDuration();
            mInstructionsTextView.setText(getResources().getText(R.string.step_1_audio_text));
            mTrimEndTextView.setVisibility(View.GONE);
            mTrimEndLabel.setVisibility(View.GONE);
            mBackBtn.setVisibility(View.GONE);
            mTrimDoneBtn.setText(getString(R.string.next));
        }

    }

    /**
     * Here and in resetTrimming, the dialog is dismissed before the activity is told.
     * resetTrimming passes back the source path so trimming can start over on the same file.
     */
    private void chooseNewAudio() {
        dismiss();
        mListener.onUserWantSelectAnotherMusic();
    }

    private void resetTrimming() {
        dismiss();
        mListener.onUserWantsToTrimAgain(mOriginalAudioPath);
    }

    private void closeThugSoundDialog() {
        dismiss();
    }

    /**
     * Called on the main thread once the trim task has made the trimmed file. The dialog switches
     * to approval mode and plays the trimmed file.
     */
    private void audioTrimFinished(String outputPath) {
        // Undoes the setCancelable(false) made when the trim started.
        setCancelable(true);
        // The trim-point widgets are hidden because their times refer to the source, not to the
        // new file.
        mTrimEndLabel.setVisibility(View.GONE);
        mTrimEndTextView.setVisibility(View.GONE);
        mTrimStartLabel.setVisibility(View.GONE);
        mTrimStartTextView.setVisibility(View.GONE);
        mDialogTitle.setText(getResources().getString(R.string.approve_audio));
        mInstructionsTextView.setText(getResources().getString(R.string.step_3_audio_text));
        mTrimDoneBtn.setText(getResources().getString(R.string.confirm_pos));
        mCancelBtn.setText(getResources().getString(R.string.confirm_neg));

        isLoading(false);

        mCreationFinished = true;
        mTrimmedAudioPath = outputPath;

        // The music's player is released before the trimmed sound's replaces it; that one is
        // released on dismiss.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(mTrimmedAudioPath));
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(this);
        } else {
            mListener.onSoundError(getString(R.string.mediaplayer_null));
        }
    }

    /**
     * Shows exactly one of the trim controls and the loading screen.
     */
    private void isLoading(boolean loading) {
        if (loading) {
            mTrimAudioSection.setVisibility(View.GONE);
            mLoadingScreen.setVisibility(View.VISIBLE);
        } else {
            mLoadingScreen.setVisibility(View.GONE);
            mTrimAudioSection.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reports a ThugUserSound to the listener on every path and then dismisses. When saving, the
     * path returned by Helper.saveSound is used with false. If saving throws, a toast appears and
     * the temporary trimmed file is reported with true, as on the "no" answer.
     */
    protected void approvedTrimmedSound(boolean saveSound) {
        if (saveSound) {
            String path = "";
            try {
                path = Helper.saveSound(mTrimmedAudioPath);
            } catch (IOException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_saving_sound), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                mListener.onOwnSoundCreated(new ThugUserSound(mTrimmedAudioPath, true));
                dismiss();
                return;
            }

            ThugUserSound sound = new ThugUserSound(path, false);

            Toast.makeText(getActivity(),
                    getResources().getString(R.string.success_saving_sound, sound.getSoundName()),
                    Toast.LENGTH_LONG
            ).show();

            mListener.onOwnSoundCreated(sound);
        } else {
            mListener.onOwnSoundCreated(new ThugUserSound(mTrimmedAudioPath, true));
        }

        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling during a drag so that no tick moves the thumb under the finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mediaPlayer != null && seekBar != null) {
            // Progress is in milliseconds, so it maps straight to a player position.
            mediaPlayer.seekTo(seekBar.getProgress());
        }

        // Restarts polling whether or not the player is playing.
        updateSeekBar();
    }

    /**
     * An inner class, so it calls the dialog's isLoading, audioTrimFinished, listener and progress
     * bar directly.
     */
    public class TrimAudioTask extends AsyncTask<Void, Void, String> {

        private Activity mActivity;
        private String mediaPath;
        private int startTime = 0;
        private int lengthTime = 0;

        public TrimAudioTask(Activity a, String path, int start, int end) {
            mActivity = a;
            mediaPath = path;
            startTime = start;
            // Stores the clip length rather than the end: start 12000 and end 20000 give 8000,
            // which becomes ffmpeg's -t value.
            lengthTime = end - startTime;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work and hides the trim controls
            // behind the loading screen.
            isLoading(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Timestamp in the file name keeps repeated trims from reusing a name; "HH" is the hour
            // of the day, so trims twelve hours apart get names of their own.
            String timeStamp = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
            // The mp3 is written into the helper's temp folder; approval may later pass this path
            // to Helper.saveSound.
            String outputPath = Helper.getTempFolderPath() + "temp_thug_music_" + timeStamp + ".mp3";

            String startTimeStr = Helper.milliSecondsToFormat(startTime);
            String lengthTimeStr = Helper.milliSecondsToFormat(lengthTime);

            // With -ss placed before -i, ffmpeg seeks the input to the start. -y overwrites an
            // existing output, -t limits the output to the clip length, -ar 44100 resamples to
            // 44.1 kHz, and -strict experimental allows encoders that ffmpeg marks experimental.
            String[] complexCommand = {
                    "ffmpeg",
                    "-ss", startTimeStr,
                    "-y",
                    "-i", mediaPath,
                    "-strict", "experimental",
                    "-t", lengthTimeStr,
                    "-ar", "44100",
                    outputPath
            };

            // Runs on the task's background thread. The helper receives the context, the progress
            // bar and a tag, and its boolean result decides whether a path is returned.
            boolean trimmed = ffmpegHelper.executeCommand(
                    getActivity().getApplicationContext(),
                    complexCommand,
                    mProgressBar,
                    true,
                    getClass().getSimpleName()
                );

            // A failed trim gives no sound to play or keep: no path then
            return trimmed ? outputPath : null;
        }

        @Override
        protected void onPostExecute(String outputPath) {
            // Runs on the main thread, so it may change views and call the listener.
            super.onPostExecute(outputPath);
            // A null path means the trim failed; the error is reported and the dialog closed.
            if (outputPath == null) {
                mListener.onSoundError(getString(R.string.mediaplayer_null));
                closeThugSoundDialog();
            } else {
                audioTrimFinished(outputPath);
            }
        }
    }

    /**
     * The host activity's side of the dialog, enforced in onAttach. Errors, redo, new music and
     * created sounds each leave through one of these four calls.
     */
    public interface ThugSoundsMakerListener {
        void onSoundError(String error);
        void onUserWantsToTrimAgain(String path);
        void onUserWantSelectAnotherMusic();
        void onOwnSoundCreated(ThugSound sound);
    }
}
