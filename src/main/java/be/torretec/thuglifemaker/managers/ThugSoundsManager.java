/*
 * Fills a LinearLayout with one inflated row per sound from Helper.getAllThugSounds(), followed by
 * a trailing add item, and keeps the chosen sound, its row highlight and one shared MediaPlayer in
 * step. Row clicks go to setSelectedSound, which clears every highlight, marks the sound, colors
 * its row and reports the file path to the hosting Activity through ThugSoundsManagerListener.
 * Play buttons release the shared player and build a new one from a FileProvider URI.
 * Long-pressing an unselected user sound asks for confirmation, deletes the file through Helper,
 * fades the row out and rebuilds the list. The constructor casts the Activity to the listener, and
 * new sounds arrive through launchAudioTrimmer and userCreatedOwnSound.
 */
package be.torretec.thuglifemaker.managers;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.dialogs.DialogMakeThugSound;
import be.torretec.thuglifemaker.helper.FFmpegHelper;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.ThugSound;
import be.torretec.thuglifemaker.models.ThugUserSound;

import java.io.File;
import java.util.ArrayList;

public class ThugSoundsManager {

    public static final int PICK_AUDIO_REQUEST = 5;
    public static final int AUDIO_MIN_DURATION = 4000;
    public static final int AUDIO_MAX_DURATION = 15000;
    private final String TAG = getClass().getSimpleName();
    private Activity mActivity;
    private LinearLayout mLinearLayoutContainer;
    /**
     * Rows are added in list order, so a sound's list index is also its child index in
     * mLinearLayoutContainer; selection and deletion rely on this by passing indexOf results to
     * getChildAt and removeViewAt.
     */
    private ArrayList<ThugSound> mSoundsArrayList;
    /**
     * Starts as the first sound, and createSoundsList highlights it again on every rebuild.
     */
    private ThugSound mSelectedSound;
    private ThugSoundsManagerListener mListener;

    /**
     * One player is shared by every row; playSound releases it and assigns a new one each time a
     * sound starts.
     */
    private MediaPlayer mp;
    /**
     * The play button currently showing the pause icon, so it can be set back to play when another
     * sound starts or pauseSounds runs; set to null when playback completes.
     */
    private ImageView currentPlayingSoundBtn;
    private FFmpegHelper ffmpegHelper;

    public interface ThugSoundsManagerListener {
        void onSoundSelected(String soundFilePath);

        void onErrorLoadingSounds();

        void onRequestingNewSound();
    }


    public ThugSoundsManager(Activity activity, LinearLayout linearLayoutContainer) {

        this.mActivity = activity;
        this.mLinearLayoutContainer = linearLayoutContainer;
        mSoundsArrayList = Helper.getAllThugSounds();
        // Throws ClassCastException unless the Activity implements ThugSoundsManagerListener.
        mListener = (ThugSoundsManagerListener) mActivity;
        mp = new MediaPlayer();

        ffmpegHelper = Helper.ffmpegHelper;

        // With an empty list mSelectedSound stays null and the listener is told about the failure;
        // otherwise the first sound is the default selection.
        if (mSoundsArrayList.size() > 0) {
            mSelectedSound = mSoundsArrayList.get(0);
        } else {
            mListener.onErrorLoadingSounds();
        }

    }


    /**
     * Appends one row per sound and then the add item, so child indexes equal list indexes only
     * when the container starts empty; refreshSoundsList clears it before calling this.
     */
    public void createSoundsList() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);


        for (int i = 0; i < mSoundsArrayList.size(); i++) {

            View singleSoundContainer = inflater.inflate(R.layout.sound_single_item, null, false);

            ThugSound currentSound = mSoundsArrayList.get(i);

            if (currentSound.isSelected()) {
                singleSoundContainer.setBackgroundResource(R.color.colorSecondary);
            } else {
                singleSoundContainer.setBackgroundResource(R.color.light_gray_selected);
            }

            // The list index is stored as the tag so the shared handlers can find the sound; every
            // rebuild renumbers the tags to match the current list.
            singleSoundContainer.setTag(i);
            singleSoundContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();
                    ThugSound thugSound = mSoundsArrayList.get(tag);
                    setSelectedSound(thugSound);
                }
            });

            singleSoundContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    int tag = (int) view.getTag();
                    final ThugSound pressedSound = mSoundsArrayList.get(tag);
                    // Only unselected user-made sounds can be deleted; returning false leaves the
                    // long press unconsumed for any other row.
                    if (!pressedSound.isSelected() && pressedSound instanceof ThugUserSound) {
                        showDeleteConfirm(pressedSound);
                        return true;
                    }
                    return false;
                }
            });


            TextView soundName = singleSoundContainer.findViewById(R.id.soundName);
            soundName.setText(currentSound.getSoundName());

            final ImageView playBtn = singleSoundContainer.findViewById(R.id.playSoundBtn);
            playBtn.setTag(i);


            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();

                    // Three cases: something is playing and this is the playing button, so
                    // playback stops and the icon returns to play; something else is playing, so
                    // the old button is reset and this sound starts; nothing is playing, so this
                    // sound starts.
                    if (mp != null && mp.isPlaying()) {
                        mp.stop();
                        if (playBtn.equals(currentPlayingSoundBtn)) {
                            playBtn.setImageBitmap(null); // Clear image
                            playBtn.setBackgroundResource(R.drawable.ic_play_circle_outline_black);
                        } else {

                            if (currentPlayingSoundBtn != null) {
                                currentPlayingSoundBtn.setImageBitmap(null); // Clear image
                                currentPlayingSoundBtn.setBackgroundResource(R.drawable.ic_play_circle_outline_black);
                            }

                            playBtn.setImageBitmap(null); // Clear image
                            playBtn.setBackgroundResource(R.drawable.ic_pause_circle_outline_black);
                            playSound(mSoundsArrayList.get(tag).getFilePath());
                        }
                    } else {
                        playSound(mSoundsArrayList.get(tag).getFilePath());
                    }
                }

                private void playSound(String filePath) {
                    // MediaPlayer is given a content URI from the app's FileProvider, whose
                    // authority is the package name plus a fixed suffix; getUriForFile throws
                    // IllegalArgumentException if the file is outside the paths the provider
                    // exposes.
                    Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".thuglifemaker.fileprovider", new File(filePath));
                    // The old player is released before the new one replaces it
                    if (mp != null) {
                        mp.release();
                    }
                    // MediaPlayer.create returns null when no player can be made for the URI,
                    // which leads to the error toast below.
                    mp = MediaPlayer.create(mActivity, contentUri);

                    if (mp != null) {
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // MediaPlayer volume is a scalar where 1.0 is full
                                mp.setVolume(1f, 1f);

                                mp.start();

                                playBtn.setImageBitmap(null); // Clear image
                                playBtn.setBackgroundResource(R.drawable.ic_pause_circle_outline_black);
                                // Recording the button lets a later tap on another row, or
                                // pauseSounds, reset this icon to play.
                                currentPlayingSoundBtn = playBtn;
                            }
                        });

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Nothing is playing after completion, so the icon goes back to
                                // play and no button is tracked any more.
                                mp.stop();
                                playBtn.setImageBitmap(null); // Clear image
                                playBtn.setBackgroundResource(R.drawable.ic_play_circle_outline_black);
                                currentPlayingSoundBtn = null;
                            }
                        });
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.error_playing_sound), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            mLinearLayoutContainer.addView(singleSoundContainer);

            // Each build highlights the remembered selection again and reports it to the listener
            // once more; equals decides which row matches.
            if (currentSound.equals(mSelectedSound)) {
                // This will set the selected sound too
                setSelectedSound(currentSound);
            }
        }

        View singleItemAdd = inflater.inflate(R.layout.single_item_add, null, false);

        singleItemAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseSounds();
                openMusicPicker();
            }
        });

        // The add item is always the last child, which unSelectAllSounds relies on when it skips
        // the final child.
        mLinearLayoutContainer.addView(singleItemAdd);
    }

    /**
     * Only forwards to the listener; picking the audio is left to the Activity.
     */
    public void openMusicPicker() {
        mListener.onRequestingNewSound();

    }

    private void showDeleteConfirm(final ThugSound pressedSound) {
        // Playback stops first so no sound keeps playing behind the dialog.
        pauseSounds();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mActivity.getResources().getString(R.string.delete_sound_confirm_title));
        builder.setMessage(mActivity.getResources().getString(R.string.delete_sound_confirm_msg, pressedSound.getSoundName()));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(mActivity.getResources().getString(R.string.confirm_pos), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSound(pressedSound);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(mActivity.getResources().getString(R.string.confirm_neg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteSound(final ThugSound soundToDelete) {

        // The list and layout change only when Helper.removeSound reports success.
        if (Helper.removeSound(soundToDelete.getFilePath())) {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.success_delete_sound, soundToDelete.getSoundName()), Toast.LENGTH_LONG).show();

            // Child index equals list index, so the row is looked up with indexOf while the sound
            // is still in the list.
            View soundItem = mLinearLayoutContainer.getChildAt(mSoundsArrayList.indexOf(soundToDelete));

            if (soundItem != null) {
                soundItem
                        .animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The index must be read before the removal on the next line; in
                                // the other order indexOf would no longer find the sound.
                                mLinearLayoutContainer.removeViewAt(mSoundsArrayList.indexOf(soundToDelete));
                                mSoundsArrayList.remove(soundToDelete);
                                // The rebuild renumbers every row tag to fit the shortened list.
                                refreshSoundsList();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
            }
        }
    }

    /**
     * Marks the sound selected, colors its row when the sound is in the list and its view exists,
     * then stores it and reports its path; a sound not found in the list is still stored and
     * reported.
     */
    public void setSelectedSound(ThugSound sound) {

        unSelectAllSounds();

        sound.setIsSelected(true);
        int soundPosition = mSoundsArrayList.indexOf(sound);
        if (soundPosition >= 0) {
            View soundItem = mLinearLayoutContainer.getChildAt(soundPosition);
            if (soundItem != null) {
                soundItem.setBackgroundResource(R.color.colorSecondary);
            }
        }

        mSelectedSound = sound;
        mListener.onSoundSelected(sound.getFilePath());
    }

    private void unSelectAllSounds() {
        // Flags are cleared on every sound first, so after setSelectedSound only the sound it
        // marks stays selected.
        for (int i = 0; i < mSoundsArrayList.size(); i++) {
            mSoundsArrayList.get(i).setIsSelected(false);
        }


        if (mLinearLayoutContainer != null) {
            int childCount = mLinearLayoutContainer.getChildCount();
            if (childCount > 0) {
                // The last child is the "add" item, which keeps its own background
                for (int i = 0; i < childCount - 1; i++) {
                    View view = mLinearLayoutContainer.getChildAt(i);
                    view.setBackgroundResource(R.color.light_gray_selected);
                }
            }
        }
    }

    public void cleanUp() {
        stopSounds();
    }

    /**
     * Resets and then releases the shared player; cleanUp calls this.
     */
    public void stopSounds() {

        if (mp != null) {
            mp.reset();
            mp.release();
        }
    }


    /**
     * Calls stop, not pause, and only while something is playing; the playing button returns to
     * the play icon.
     */
    public void pauseSounds() {
        if (mp != null && mp.isPlaying()) {
            mp.stop();

            if (currentPlayingSoundBtn != null) {
                currentPlayingSoundBtn.setImageBitmap(null); // Clear image
                currentPlayingSoundBtn.setBackgroundResource(R.drawable.ic_play_circle_outline_black);
            }
        }
    }

    /**
     * A null path shows a toast instead of opening the trimming dialog, which is handed the shared
     * FFmpegHelper.
     */
    public void launchAudioTrimmer(String audioFilePath) {

        if (audioFilePath != null) {
            DialogMakeThugSound.newInstance(audioFilePath, ffmpegHelper).show(mActivity.getFragmentManager(), "DialogMakeThugSound");
        } else {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.no_audio_path), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The new sound is appended, so after the rebuild its row sits just before the add item; the
     * rebuild first reselects the previous mSelectedSound, so the setSelectedSound call afterwards
     * is what leaves the new sound selected and reported.
     */
    public void userCreatedOwnSound(ThugSound userSound) {

        unSelectAllSounds();

        userSound.setIsSelected(true);
        mSoundsArrayList.add(userSound);

        refreshSoundsList();
        setSelectedSound(userSound);

    }

    /**
     * Clearing before createSoundsList keeps child indexes aligned with list indexes.
     */
    private void refreshSoundsList() {
        if (mLinearLayoutContainer.getChildCount() > 0) {
            mLinearLayoutContainer.removeAllViews();
        }

        createSoundsList();
    }
}
