/*
 * Builds a video in the background by running a chain of ffmpeg commands: it draws each chosen
 * sticker onto a still image, turns that image into a clip (with an optional zoom), adds a sound,
 * overlays a watermark, and appends the clip to a trimmed video. Each step runs its command and
 * calls the next step only when the command succeeds; any failure ends the chain through
 * failedToExecuteCommand. Meanwhile a Runnable on a main-thread Handler polls the ffmpeg log every
 * half second and turns the per-command percentage into overall progress. That progress is sent to
 * a progress notification and broadcast locally to the activity. The worker thread and the poller
 * share the step fields, the progress counters and the zoompan flag.
 */
package be.torretec.thuglifemaker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import be.torretec.thuglifemaker.helper.FFmpegHelper;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.Sticker;
import be.torretec.thuglifemaker.models.ThugWatermark;

import com.netcompss.ffmpeg4android.ProgressCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*
This IntentService runs in background and creates the new Thug Life Video
using the user's input data stored in extras of the received intent.
It also displays a progress notification which is updated based on the ffmpeg log.
*/

public class CreateVideoIntentService extends IntentService {
    private static final String TAG = "VideoIntentService";
    /**
     * Steps in the order the chain runs them; mCurrentProcessStep holds the current one, and
     * getTextForCurrentProcessStep turns it into the label broadcast to the activity.
     */
    public enum ProcessSteps {PREPARING, STICKERS_ON_IMG, IMG_TO_VID, SOUND_ON_VID, WATERMARK_ON_VID, CONCAT_VID_TO_TRIMMED_VID, FINISHED}

    private Bundle mOriginalVideoMetaData;
    private String selectedThugWatermarkPath, selectedThugSoundPath, trimmedVideoSource;
    private String selectedWatermarkPosition;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private boolean mCommandWithZoompan=false;
    /**
     * Delay in milliseconds between two polls of the ffmpeg log by ProgressBarRunnable.
     */
    private static final long CHECK_PROGRESS_EVERY=500;
    /**
     * Three states: null before the first poll, so the first poll always sends the start/end
     * broadcast; after that, whether the previous poll read zero progress.
     */
    private Boolean _latestProgressWasZero=null;
    /**
     * Extra progress units added on each zero/non-zero flip while a zoompan command runs, because
     * its log reports no progress of its own.
     */
    private int _fakeProgressForZoom=1;
    private ProgressCalculator progressCalculator;
    /**
     * The progress and finished notifications use different IDs, so the finished one is a new
     * notification and does not replace the cancelled progress one.
     */
    private int mProgressNotificationID=2714;
    private int mFinishedNotificationID=4127;
    private ProcessSteps mCurrentProcessStep;
    private ThugWatermark mSelectedThugWatermark;
    /**
     * Sound length in milliseconds; zero or less keeps the image clip at its 4000 ms default
     * length and skips the zoom-duration calculation.
     */
    private int mSoundDuration=0;
    private ArrayList<Integer> mStickersIds=null;
    /**
     * Stickers still to be drawn; putStickerOnImage removes each sticker once it has been drawn,
     * so the list is empty when the clip step starts.
     */
    private ArrayList<Sticker> mStickersArrayList=new ArrayList<>();
    /**
     * Output size as "WIDTHxHEIGHT"; onHandleIntent replaces it with the "_outputSize" extra, and
     * the watermark step splits it on "x" into integers.
     */
    private String mOutputSize="640x360";
    private Bundle mZoomOptions=new Bundle();
    /**
     * Total progress units for one video: 10,000 per step, with one step for each sticker plus the
     * four fixed steps.
     */
    private int mCreationTotalProcess=0;
    /**
     * Starts 10,000 below zero so that the first updateProgress call brings it to 0; it then
     * always holds the units finished before the current step.
     */
    private int mCreationCurrentGlobalProcess=-10_000;
    /**
     * The Handler is created when the service object is built, on the main thread, so the poller
     * runs on the main looper while the commands run on the IntentService worker thread.
     */
    private Handler mProgressBarHandler = new Handler();
    private Runnable mUpdateProgressbarRunnable=new ProgressBarRunnable();

    public CreateVideoIntentService() { super("CreateVideoIntentService"); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and the whole command chain
     * runs inside this call, since every step calls the next one directly. Extras are read into
     * fields, the progress notification and the fallback tap intent are prepared, polling starts,
     * and then the first sticker step (or the clip step when there are no stickers) begins with
     * the image from the intent's data. If the extras are null, the fields keep whatever values an
     * earlier intent left in them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String startingImageSource = intent.getDataString();
        Bundle intentBdl = intent.getExtras();
        if (intentBdl != null) {
            mSoundDuration = intentBdl.getInt("_soundDuration");
            selectedThugSoundPath = intentBdl.getString("_soundPath");
            selectedWatermarkPosition = intentBdl.getString("_thugWatermarkPos");
            selectedThugWatermarkPath = intentBdl.getString("_thugWatermarkPath");
            mSelectedThugWatermark = Helper.getWatermarkWithFilePath(selectedThugWatermarkPath);
            trimmedVideoSource = intentBdl.getString("_trimmedVidPath");
            // The extras must carry "_outputSize" in "WxH" form, because the watermark step parses
            // it; "_zoomOptions" must be a Bundle, since movieFromImage reads from it without a
            // null check.
            mOutputSize = intentBdl.getString("_outputSize");
            mZoomOptions = intentBdl.getBundle("_zoomOptions");
            mOriginalVideoMetaData=intentBdl.getBundle("_orgVidMetaData");

            mStickersIds = intentBdl.getIntegerArrayList("_stickersList");
            // Stickers that a failed earlier intent left behind are not this video's
            mStickersArrayList.clear();
            // Resource IDs that Helper cannot resolve are logged and skipped, so they add no step
            // and no progress units.
            if (mStickersIds != null) {
                if (mStickersIds.size() > 0) {
                    for (int i = 0; i < mStickersIds.size(); i++) {
                        Sticker sticker = Helper.getStickerWithResourceId(mStickersIds.get(i));
                        if (sticker != null) {
                            mStickersArrayList.add(sticker);
                        }
                        else {
                            Log.e(TAG, "Could not find sticker with that resource!!!");
                        }
                    }
                }
            }
            // For example, two resolved stickers give 40,000 + 20,000 = 60,000 units: six steps of
            // 10,000 each.
            mCreationTotalProcess = 40_000 + (mStickersArrayList.size()*10_000) ; // Preparing/Finishing + stickers
        }

        Log.v(TAG, "INTENT Started: "+startingImageSource);
        Log.v(TAG, "Work stuff: "+intentBdl);

        /// === Prepare Progress Notification ===
        mCreationCurrentGlobalProcess =-10_000;
        // Resetting the step and the counter here means each intent counts its progress from zero
        // again.
        mCurrentProcessStep=ProcessSteps.PREPARING;
        // Notification channels exist only from Android O on, and a notification with a channel ID
        // needs that channel registered there; creating a channel that already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("thuglifevideomakerchannel",
                    "Thuglife Notification Channel", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.BLACK);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // The builder holds the progress notification's state across the whole chain; every later
        // step changes this one builder and posts it again under mProgressNotificationID.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(this, "thuglifevideomakerchannel");
        mNotificationBuilder.setContentTitle(getString(R.string.notif_creating_video))
                .setSmallIcon(R.drawable.ic_launcher)
                .setOnlyAlertOnce(true)
                .setProgress(mCreationTotalProcess, 0, false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        // Prepare a fallback Notification in case user does not reach the creation finished one
        Intent resultIntent = new Intent(this, CreateVideoActivity.class);
        resultIntent.putExtra("_originkey", true); // Notify which activity called this
        resultIntent.putExtra("_thugmomentpath", startingImageSource);
        resultIntent.putExtra("_orgVidMetaData", mOriginalVideoMetaData);
        // If the creation fails or the user taps before it ends, this intent opens
        // CreateVideoActivity with the starting image and the video metadata, with its parent
        // activities on the back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(CreateVideoActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        mNotificationBuilder.setContentIntent(resultPendingIntent);

        //Progress for 0% process:
        mNotificationManager.notify(mProgressNotificationID, mNotificationBuilder.build());

        //Prepare progress calc by reading the ffmpeg log (checked every CHECK_PROGRESS_EVERY ms)
        progressCalculator = new ProgressCalculator(FFmpegHelper.vkLogPath);
        // One poll chain per service: one that an earlier, failed intent left running ends here
        mProgressBarHandler.removeCallbacks(mUpdateProgressbarRunnable);
        // The first poll runs on the main looper as soon as it is free, while this worker thread
        // goes on to the ffmpeg commands below.
        mProgressBarHandler.post(mUpdateProgressbarRunnable);
        /////////////////////////////////////////////////////////////

        // Start by giving image thug look with the first sticker
        putNextStickerOn(startingImageSource);
    }

    /**
     * Reads the current command's percentage from the log, maps it into overall units (the units
     * done before this step plus percent × 100), and sends those units to the activity and the
     * notification. It posts itself again every CHECK_PROGRESS_EVERY ms. It stops once the overall
     * total is reached or an exception is thrown.
     */
    private class ProgressBarRunnable implements Runnable
    {
        @Override
        public void run() {
            try{
                if (progressCalculator!=null) {
                    // Taken as the current command's percentage: 0 when nothing has been read yet,
                    // and 100 or more when the command is done.
                    int progress = progressCalculator.calcProgress();
                    Boolean progressIsZero = false;
                    Boolean creationProgressIsZero =false;

                    Log.v(TAG, "    ....Progress coming from calc: " + progress);
                    if (progress == 0){
                        progressIsZero = true;
                        // Overall progress counts as zero only before the first step has finished
                        // anything: for example, in the first step the units done so far are 0, so
                        // a read of 0 gives 0 ≤ 0.
                        if ((mCreationCurrentGlobalProcess + (progress * 100))<=0){
                            creationProgressIsZero=true;
                        }
                    }

                    // Sends the start/end broadcast only when the zero state flips, not on every
                    // poll; with a null previous value, equals is false, so the first poll always
                    // sends it.
                    if (!progressIsZero.equals(_latestProgressWasZero)) {
                        // now also communicate regularly with Activity about boolean of start/end of creation
                        Intent localintent = new Intent("be.torretec.CREATEVIDEO_STAG");
                        localintent.putExtra("_creationprogresszero", progressIsZero);
                        localintent.putExtra("_creationpreparing", creationProgressIsZero);
                        localintent.putExtra("_creationzoompan", mCommandWithZoompan);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localintent);
                        if (mCommandWithZoompan) {
                            //Progress from zoompan video stays at 0% for ever and does not refresh
                            // therefore we need to fake a progress to keep it rolling forward
                            _fakeProgressForZoom=_fakeProgressForZoom+1000;
                            // With two stickers (60,000 units) in the clip step, the units done so
                            // far are 20,000; the first flip makes the fake value 1,001, giving
                            // 21,001 units, which rounds to 35%.
                            int realProgress = mCreationCurrentGlobalProcess + _fakeProgressForZoom;
                            int realProgPercentage = Math.round((float) realProgress / mCreationTotalProcess * 100f);
                            mNotificationBuilder.setProgress(mCreationTotalProcess, realProgress, false);
                            mNotificationBuilder.setContentText(realProgPercentage + "%");
                            mNotificationManager.notify(mProgressNotificationID, mNotificationBuilder.build());
                        }
                        _latestProgressWasZero=progressIsZero;
                    }

                    // Sends the step's starting units with its label even while ffmpeg reports 0,
                    // so a step that finishes at once still shows in the activity.
                    if (progress == 0 && mCreationTotalProcess>0) {
                        // make sure that progress = 0% is visible (does not happen if process takes 0 time)
                        Intent intent = new Intent("be.torretec.CREATEVIDEO");
                        intent.putExtra("_creationcurrentprogress", mCreationCurrentGlobalProcess);
                        intent.putExtra("_creationtotalprogress", mCreationTotalProcess);
                        intent.putExtra("_creationcurrenttask", getTextForCurrentProcessStep());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }

                    if (progress != 0 && progress < 100) {
                        // only send if progress 0 < x < 100
                        int realProgress = mCreationCurrentGlobalProcess + (progress * 100);
                        Log.v(TAG, "Real Progress: " + realProgress + " // " + mCreationTotalProcess);
                        //send to activity progress bar
                        Intent intent = new Intent("be.torretec.CREATEVIDEO");
                        intent.putExtra("_creationcurrentprogress", realProgress);
                        intent.putExtra("_creationtotalprogress", mCreationTotalProcess);
                        intent.putExtra("_creationcurrenttask", getTextForCurrentProcessStep());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        int realProgPercentage = Math.round((float) realProgress / mCreationTotalProcess * 100f);
                        mNotificationBuilder.setContentText(realProgPercentage + "%");
                        mNotificationBuilder.setProgress(mCreationTotalProcess, realProgress, false);
                        mNotificationManager.notify(mProgressNotificationID, mNotificationBuilder.build());
                    }
                    else if (progress >= 100){
                        Log.i(TAG, "==== progress is 100 ====");
                        // this will prepare re-reading of the log from its beginning
                        progressCalculator.initCalcParamsForNextInter();
                        // Only 100% of the last step reaches the total: with 60,000 total and
                        // 50,000 done before the concat step, 50,000 + 100 × 100 = 60,000, and
                        // polling ends.
                        if ((mCreationCurrentGlobalProcess + (progress * 100))>=mCreationTotalProcess) {
                            // no new intents will get sent since no runnables left
                            mProgressBarHandler.removeCallbacks(this);
                            return;
                        }
                    }
                    // Rescheduling only at the end means an exception thrown above skips it and
                    // ends the polling.
                    mProgressBarHandler.postDelayed(this, CHECK_PROGRESS_EVERY);
                }
            } catch (Exception e) {
                Log.e(TAG, "ProgressBarRunnable Exception "+e.getMessage());
            }
        }
    }

    /**
     * The sticker list shrinks by one on each successful sticker step, so this alternates with
     * putStickerOnImage until the list is empty and then hands the last image to the clip step.
     */
    private void putNextStickerOn(String previousImagePath) {
        if (mStickersArrayList.size()>0) {
            putStickerOnImage(previousImagePath, mStickersArrayList.get(0));
        }
        else {
            Log.v(TAG, "==previousImagePath: "+previousImagePath);
            movieFromImage(previousImagePath);
        }
    }

    /**
     * Overlays one sticker onto the image with ffmpeg and writes a new PNG in the temp folder. The
     * sticker's size and position are worked out from the image's pixel size, and rotation and
     * mirroring change the filter. On success the sticker is removed from the list and the next
     * sticker step starts with the new image.
     */
    private void putStickerOnImage(String sourceImagePath, Sticker stickerObjectToUse) {
        updateProgress(ProcessSteps.STICKERS_ON_IMG);
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(new Date());
        // One image per sticker: stickers placed within the same second must not read and write the same file
        String thugEndImagePath= Helper.getTempFolderPath()+"temp_thug_endImg" + timeStamp + "_" + mStickersArrayList.size() + ".png";


        // inJustDecodeBounds fills only outWidth and outHeight without loading the pixels, which
        // is all the sticker calculations need.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceImagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // get position and size of the sticker according to the size of the image
        String stickerPos = stickerObjectToUse.calcPositionForVid(imageWidth, imageHeight);
        String stickerScale = stickerObjectToUse.calcSizeForVid(imageWidth);
        String stickerFilePath= stickerObjectToUse.getFilePath();
        // calcPositionForVid and calcSizeForVid return "a:b" strings; the integers are needed to
        // build the rotation offsets below.
        int overlayXPos = Integer.parseInt(stickerPos.split(":")[0]);
        int overlayYPos = Integer.parseInt(stickerPos.split(":")[1]);
        int stickWidth = Integer.parseInt(stickerScale.split(":")[0]);
        int stickHeight = Integer.parseInt(stickerScale.split(":")[1]);
        Log.v(TAG, "==stickerScale: "+stickerScale);
        Log.v(TAG, "==stickerPos: "+stickerPos);
        Log.v(TAG, stickerObjectToUse.printValues());

        boolean successCmd=false;

        // A mirrored sticker gets hflip added to its scale chain, which flips it left to right
        // before any rotation.
        String scaleVerticalMirror="";
        if (stickerObjectToUse.isMirrored()) {
            scaleVerticalMirror=",hflip";
        }

        // The filter used when there is no rotation, and also when the sticker is marked rotated
        // but its angle is 0 degrees.
        String stickerFilter ="[1]scale="+stickerScale+scaleVerticalMirror+",setsar=1,format=bgra[s];[0][s]overlay="+overlayXPos+":"+overlayYPos+"[out]";

        // 1 = sticker, 0 = background image
        // 1. scale = resize sticker to stickerScale
        // 2. setsar = keep aspect ratio
        // 3. format = apply transparency
        // 4. overlay = place sticker on img at overlayXPos and overlayYPos coordinates
        if (stickerObjectToUse.isRotated()) {
            int stickerRotation = stickerObjectToUse.getRotationDegrees();
            // ffmpeg's rotate takes radians: for example, 30 degrees gives 30 × π / 180 ≈ 0.5236.
            double radAngle = ((stickerRotation*Math.PI)/180);
            if (stickerRotation>0) {
                if (!stickerObjectToUse.isMirrored()){
                    // rotw/roth enlarge the canvas so the corners are not cut off; at 30 degrees
                    // with a sticker 100 px high, x moves left by 100 × sin(0.5236) = 50 px.
                    stickerFilter = "[1]scale="+stickerScale+scaleVerticalMirror+",setsar=1,format=bgra,rotate="+radAngle+":c=black@0:ow=rotw("+radAngle+"):oh=roth("+radAngle+")[s];[0][s]overlay="+overlayXPos+"-"+stickHeight+"*sin("+radAngle+"):"+overlayYPos+"[out]";
                    // rotate = turn the sticker by angle (in radians) and keep non-rotated areas transparent (c = color for transparency, ow/oh = new canvas size of the rotated sticker)
                    // overlay = place sticker where it should go, shifted according to the rotated sticker's height
                }
                else { // handles mirrored+rotated PNG
                    // Along with the height shift, x moves left by cos(angle) × width and y moves
                    // up by width × sin(angle) to make up for the flipped sticker.
                    stickerFilter = "[1]scale="+stickerScale+scaleVerticalMirror+",setsar=1,format=bgra,rotate="+radAngle+":c=black@0:ow=rotw("+radAngle+"):oh=roth("+radAngle+")[s];[0][s]overlay=("+overlayXPos+"-"+stickHeight+"*sin("+radAngle+"))-(cos("+radAngle+")*"+stickWidth+"):"+overlayYPos+"-"+stickWidth+"*sin("+radAngle+")[out]";
                }
            }
            else if (stickerRotation < 0) {
                // For negative angles the offsets use the absolute angle: at −30 degrees with a
                // sticker 200 px wide, the non-mirrored case moves y up by 200 × 0.5 = 100 px.
                double absAngle=Math.abs(radAngle);
                //adjust the placement for negative rotation values: move the element upwards respectively in x and y
                if (!stickerObjectToUse.isMirrored()) {
                    stickerFilter = "[1]scale="+stickerScale+scaleVerticalMirror+",setsar=1,format=bgra,rotate="+radAngle+":c=black@0:ow=rotw("+radAngle+"):oh=roth("+radAngle+")[s];[0][s]overlay="+overlayXPos+":"+overlayYPos+"-"+stickWidth+"*sin("+absAngle+")[out]";
                }
                else {
                    stickerFilter = "[1]scale="+stickerScale+scaleVerticalMirror+",setsar=1,format=bgra,rotate="+radAngle+":c=black@0:ow=rotw("+radAngle+"):oh=roth("+radAngle+")[s];[0][s]overlay="+overlayXPos+"-"+stickWidth+"*cos("+absAngle+"):("+overlayYPos+"-"+stickWidth+"*sin("+absAngle+"))+(sin("+absAngle+")*"+stickWidth+")[out]";
                }
            }
        }
        // Input 0 is the current image and input 1 is the sticker file; only the filter's [out]
        // label is written, scaled to mOutputSize, and -y overwrites any existing file.
        String finalCmd[]= {"ffmpeg", "-y", "-i", sourceImagePath, "-i", stickerFilePath, "-filter_complex", stickerFilter, "-pix_fmt", "bgra", "-strict", "experimental", "-s", mOutputSize, "-map", "[out]", thugEndImagePath};

        successCmd = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"putStickerOnImage");

        // The used sticker is removed before recursing, so the next call picks the following
        // sticker from the head of the list.
        if (successCmd){
            mStickersArrayList.remove(stickerObjectToUse);
            putNextStickerOn(thugEndImagePath);
        }
        else {
            failedToExecuteCommand();
        }
    }

    /**
     * Loops the finished image into an mpeg4 clip whose length is the sound's length, or 4000 ms
     * when there is no sound. It adds a zoompan filter when a zoom above 1 is requested.
     * mCommandWithZoompan is set while that command runs so the poller fakes its progress. On
     * success the sound step follows.
     */
    private void movieFromImage(String previousImagePath) {
        updateProgress(ProcessSteps.IMG_TO_VID);
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(new Date());
        String thugEndPartPath= Helper.getTempFolderPath()+"temp_thug_endpart_" + timeStamp + ".mp4";
        String thugLength=Helper.milliSecondsToFormat(4000);
        String zoompan_cmd="";

        // Only the bounds are decoded; the image size gives the zoom pan range and the
        // zoompanScale passed to Helper.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(previousImagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        String zoompanScale = imageWidth + "x" + imageHeight;
        boolean success=false;

        if (mSoundDuration>0) {
            thugLength=Helper.milliSecondsToFormat(mSoundDuration);
        }

        boolean isValidZoom = false;
        // A zoom applies only when it is enabled, a value is present and the value is above 1; a
        // value of 1 or less makes the plain clip command run.
        if (mZoomOptions.getBoolean("zoom_enabled") && mZoomOptions.containsKey("zoom_val")) {
            float zoom_val=mZoomOptions.getFloat("zoom_val");
            isValidZoom = (zoom_val>1);
            Log.v(TAG, "zoompan:"+zoompanScale+" val "+zoom_val);
        }
        Log.v(TAG, "isValidZoom:"+isValidZoom);
        if (isValidZoom) {
            // Read by the poller on the main thread, which fakes progress only while this flag is
            // true.
            mCommandWithZoompan=true;
            float zoomVal = mZoomOptions.getFloat("zoom_val");

            int zoomXPerc, zoomYPerc;
            // A missing zoom_x or zoom_y falls back to 50, which the x and y expressions below use
            // in place of Helper's result.
            if (mZoomOptions.containsKey("zoom_x")) {
                zoomXPerc = Helper.getAbsoluteXPosOfZoom(mZoomOptions.getFloat("zoom_x"), zoompanScale, zoomVal);
            }
            else {
                zoomXPerc=50;
            }

            if (mZoomOptions.containsKey("zoom_y")) {
                zoomYPerc = Helper.getAbsoluteYPosOfZoom(mZoomOptions.getFloat("zoom_y"), zoompanScale, zoomVal);
            }
            else {
                zoomYPerc=50;
            }

            // Zoom step per frame when no duration is given or there is no sound, so reaching
            // zoomVal takes (zoomVal − 1) / 0.004 frames.
            float zoom_incr_per_frame=0.004f;

            if (mZoomOptions.containsKey("duration")) {
                // The duration percent is passed through Helper.clamp with bounds 10 and 90 before
                // it is applied to the sound length.
                int durationPerc=mZoomOptions.getInt("duration");
                durationPerc= Helper.clamp(durationPerc,10,90);
                if (mSoundDuration>0) {
                    thugLength=Helper.milliSecondsToFormat(mSoundDuration);
                    // For example, an 8000 ms sound at 50% gives 4000 ms; for a zoom of 3 that
                    // lies inside the 1000 to 7000 ms bounds.
                    int durationTime= Math.round(mSoundDuration*(durationPerc/100f));
                    //Valid range of zoomEndTime: zoom 5x: 1 sec - 4 sec ; 4x: 1-5sec ; 3x: 1-7 ; 2x: 0.8-10 ; 1x: 0.5-12sec
                    if (zoomVal>=5){
                        durationTime= Helper.clamp(durationTime,1000,4000);
                    }
                    else if (zoomVal>=4 && zoomVal<5) {
                        durationTime= Helper.clamp(durationTime,1000,5000);
                    }
                    else if (zoomVal>=3 && zoomVal<4) {
                        durationTime= Helper.clamp(durationTime,1000,7000);
                    }
                    else if (zoomVal>=2 && zoomVal<3) {
                        durationTime= Helper.clamp(durationTime,800,10000);
                    }
                    else if (zoomVal>=1 && zoomVal<2) {
                        durationTime= Helper.clamp(durationTime,500,12000);
                    }
                    // The duration is rounded to whole seconds, at least one: 2500 ms gives 3 s,
                    // which is 75 frames, and 800 ms gives 1 s.
                    int total_duration = 25*Math.round(durationTime/1000f); // number of frames (25 per second) within the zoom duration
                    // Continuing the example: 4000 ms rounds to 4 s, which is 100 frames, so the
                    // zoom grows by (3 − 1) / 100 = 0.02 per frame and reaches 3 after 100 frames.
                    zoom_incr_per_frame = (zoomVal-1)/total_duration;
                }
            }

            // x/y: move the zoomed area towards the wanted position, relative to the maximum pan range at the final zoom
            // d=375: 25 fps * 15 sec
            zoompan_cmd= "zoompan=z='min(zoom+"+zoom_incr_per_frame+","+zoomVal+")':d=375:x='(iw-(iw/zoom))*("+zoomXPerc+"/"+(imageWidth-imageWidth/zoomVal)+")':y='(ih-(ih/zoom))*("+zoomYPerc+"/"+(imageHeight-imageHeight/zoomVal)+")':s="+mOutputSize+",scale="+mOutputSize;
            Log.v(TAG, "zoompan: "+zoompan_cmd);

            // When the zoom reaches zoomVal, the factor (iw − iw/zoom) equals the divisor, so x
            // and y land exactly on zoomXPerc and zoomYPerc; before that they move there in
            // proportion.
            String finalCmd[]= {"ffmpeg", "-loop", "1", "-i", previousImagePath, "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-b:v", "4000k", "-strict", "experimental", "-framerate", "30", "-vf", zoompan_cmd, "-s", mOutputSize, "-t", thugLength, thugEndPartPath};

            success = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"movieFromImage");
        }
        else {
            mCommandWithZoompan=false;

            // Without zoom, the looped image is only encoded and scaled; -t cuts the endless loop
            // to thugLength.
            String finalCmd[]= {"ffmpeg", "-y", "-loop", "1", "-i", previousImagePath, "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-b:v", "4000k", "-strict", "experimental", "-framerate", "30", "-t", thugLength, "-s", mOutputSize, thugEndPartPath};
            success = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"movieFromImage");
        }
        // Cleared after either branch so the poller stops faking progress once the clip command
        // has returned.
        mCommandWithZoompan=false;

        if (success) {
            putSoundOnBlkWhitePart(thugEndPartPath);
        }
        else {
            failedToExecuteCommand();
        }

    }

    /**
     * Adds the chosen sound to the image clip: the video is copied unchanged and the audio is
     * encoded as AAC into a new temp file. On success the watermark step follows.
     */
    private void putSoundOnBlkWhitePart(String theThugPartPath) {
        updateProgress(ProcessSteps.SOUND_ON_VID);
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(new Date());
        String thugEndPartPathAudio= Helper.getTempFolderPath()+"temp_thug_endpart2_" + timeStamp + ".mp4";
        // -map 0:0 takes the first stream of the clip and -map 1:0 the first stream of the sound
        // file, so the clip's own streams beyond the first are dropped.
        String[] finalCmd={"ffmpeg","-i",theThugPartPath,"-i",selectedThugSoundPath,"-c:v","copy","-c:a","aac","-strict","experimental","-s",mOutputSize,"-r","30","-map","0:0","-map","1:0",thugEndPartPathAudio};

        boolean success = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"putSoundOnBlkWhitePart");

        if (success) {
            putWaterMarkOnVideo(thugEndPartPathAudio);
        }
        else {
            failedToExecuteCommand();
        }

    }

    /**
     * Overlays the selected watermark in one of six corner or edge positions, with margins sized
     * from the output size. The logo fades in over the first 15 frames. The result is re-encoded
     * into a temp file, and on success the concat step follows.
     */
    private void putWaterMarkOnVideo(String theThugPartPath) {
        updateProgress(ProcessSteps.WATERMARK_ON_VID);
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(new Date());
        String thugEndPartPathRealVideo= Helper.getTempFolderPath()+"temp_thug_endpart3_" + timeStamp + ".mp4";
        boolean success = false;
        int targetWidth =Integer.parseInt(mOutputSize.split("x")[0]);
        int targetHeight =Integer.parseInt(mOutputSize.split("x")[1]);
        // Margins are 3% of the width and 4% of the height: at 640x360 they are round(19.2) = 19
        // px and round(14.4) = 14 px.
        int xMarginFromSide = Math.round(targetWidth*0.03f);
        int yMarginFromBot = Math.round(targetHeight*0.04f);
        // Bottom right is the default for any position value that matches none of the options
        // below.
        String logoPosition= "W-w-"+xMarginFromSide+":H-h-"+yMarginFromBot;// start aligned right side
        // equals is called on selectedWatermarkPosition, so the "_thugWatermarkPos" extra must be
        // non-null.
        if (selectedWatermarkPosition.equals(Helper.PositionOptions.BOTTOM_LEFT)) {
            logoPosition=xMarginFromSide+":H-h-"+yMarginFromBot;
        }
        else if (selectedWatermarkPosition.equals(Helper.PositionOptions.BOTTOM_RIGHT)) {
            logoPosition="W-w-"+xMarginFromSide+":H-h-"+yMarginFromBot;
        }
        else if (selectedWatermarkPosition.equals(Helper.PositionOptions.TOP_LEFT)) {
            // The top positions reuse the bottom margin as their distance from the top edge.
            logoPosition=xMarginFromSide+":"+yMarginFromBot;
        }
        else if (selectedWatermarkPosition.equals(Helper.PositionOptions.TOP_RIGHT)) {
            logoPosition="W-w-"+xMarginFromSide+":"+yMarginFromBot;
        }
        else if (selectedWatermarkPosition.equals(Helper.PositionOptions.BOTTOM_CENTER)) {
            // main_w − overlay_w halved centres the logo horizontally, whatever the logo's width.
            logoPosition="(main_w-overlay_w)/2:H-h-"+yMarginFromBot;
        }
        else if (selectedWatermarkPosition.equals(Helper.PositionOptions.TOP_CENTER)) {
            logoPosition="(main_w-overlay_w)/2:"+yMarginFromBot;
        }

        // 1. read logo with movie, loop it and scale size of logo
        // 2. set pixel format to accept transparency (rgba), then fade IN during the first 15 frames (in:0:15), all stays visible (alpha=1)
        // 3. [watermark]= declare the result as stream 'watermark'
        // 4. [in] = input video
        // 5. superimpose the watermark in the correct position
        // 6. shortest = cuts output duration to shortest input
        // 7. scale to output size
        String overlayfilter="";
        // The logo is scaled by the watermark object for the target size and looped with its
        // timestamps rebuilt, so it lasts as long as the clip; shortest=1 ends the output with the
        // clip.
        if (mSelectedThugWatermark !=null) {
            String logoScaleLongSide = mSelectedThugWatermark.getLogoScaleTo(targetWidth,targetHeight);
            Log.v(TAG,"Size according to obj : "+mSelectedThugWatermark.getLogoScaleTo(targetWidth,targetHeight));
            overlayfilter = "movie="+mSelectedThugWatermark.getFilePath()+":loop=0.1,setpts=N/FRAME_RATE/TB,scale="+logoScaleLongSide+",format=rgba,fade=in:0:15:alpha=1[watermark]; [in][watermark]overlay="+logoPosition+":shortest=1,scale="+mOutputSize+"[out]";
        }
        Log.v(TAG, "overlay filter: "+overlayfilter);

        // -vf applies the filter to the clip's video, and the encoding options match those of the
        // image clip.
        String[] finalCmd={"ffmpeg","-i",theThugPartPath, "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-b:v", "4000k", "-strict", "experimental", "-framerate", "30", "-vf", overlayfilter,thugEndPartPathRealVideo};

        success = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"putWaterMarkOnVideo");

        if (success) {
            concatClipsTask(thugEndPartPathRealVideo);
        }
        else {
            failedToExecuteCommand();
        }

    }

    /**
     * Joins the trimmed video and the finished clip into the final file in the user's videos
     * folder; on success the finished notification and broadcast follow.
     */
    private void concatClipsTask(String theRealVideoPath) {
        updateProgress(ProcessSteps.CONCAT_VID_TO_TRIMMED_VID);
        // The hour of the day (HH), so that a video made twelve hours after another keeps its own name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String creationOutPath = Helper.getUserVideosPathV2() + "Thug Life " + timeStamp + ".mp4";

        // concat joins the video and audio of input 0, then of input 1; setsar=1/1 on the first
        // video gives both videos the same sample aspect ratio, which concat needs. Both inputs
        // must carry a video stream and an audio stream at the indexes named.
        String filtercmd="[0:0] setsar=1/1[sarfix];[sarfix] [0:1] [1:0] [1:1] concat=n=2:v=1:a=1";

        // Input 0 is the trimmed video and input 1 is the clip; audio is resampled to 44100 Hz and
        // -y overwrites any file of the same name.
        String[] finalCmd={"ffmpeg", "-y", "-i", trimmedVideoSource, "-i", theRealVideoPath, "-strict", "experimental", "-s", mOutputSize, "-ar", "44100", "-pix_fmt", "yuv420p", "-b:v", "4000k", "-framerate", "30", "-pix_fmt", "yuv420p", "-codec:v", "mpeg4","-codec:a", "aac", "-filter_complex", filtercmd, creationOutPath};

        boolean success = Helper.ffmpegHelper.executeCommand(getApplicationContext(), finalCmd,null,true,"concatClipsTask");

        if (success) {
            creationFinished(creationOutPath);
        }
        else {
            failedToExecuteCommand();
        }

    }

    /**
     * Called at the start of each step: it adds one step of units and posts the notification. With
     * two stickers (60,000 units) the calls give 0, 10,000, 20,000, 30,000, 40,000 and 50,000,
     * that is 0%, 17%, 33%, 50%, 67% and 83%; the poller brings the last step to 100%.
     */
    private void updateProgress(ProcessSteps startingStep) {
        mCurrentProcessStep=startingStep;
        mCreationCurrentGlobalProcess=mCreationCurrentGlobalProcess+10_000;
        int realProgPercentage = Math.round((float) mCreationCurrentGlobalProcess / mCreationTotalProcess * 100f);
        mNotificationBuilder.setContentText(realProgPercentage + "%");
        mNotificationBuilder.setProgress(mCreationTotalProcess, mCreationCurrentGlobalProcess, false);
        mNotificationManager.notify(mProgressNotificationID, mNotificationBuilder.build());
    }

    /**
     * Turns the progress notification into a failure notice and removes its bar; its tap intent is
     * still the fallback set in onHandleIntent. The activity is told through a "_creationfailed"
     * broadcast.
     */
    private void failedToExecuteCommand() {
        mNotificationBuilder.setContentTitle(getString(R.string.notif_creating_failed));
        mNotificationBuilder.setContentText(getString(R.string.notif_tap_for_info))
                .setProgress(0, 0, false);
        mNotificationManager.notify(mProgressNotificationID, mNotificationBuilder.build());
        Intent localintent = new Intent("be.torretec.CREATEVIDEO");
        localintent.putExtra("_creationfailed", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localintent);
    }

    /**
     * Cancels the progress notification, posts a completion notification that opens
     * CreateVideoActivity with the new video's path, and broadcasts that path with full progress.
     */
    private void creationFinished(String creationOutPath){
        mCurrentProcessStep=ProcessSteps.FINISHED;
        mNotificationManager.cancel(mProgressNotificationID); // progress destroyed
        //Refer to CreateVideoActivity which will display the thug and present options for next actions
        Intent resultIntent = new Intent(this, CreateVideoActivity.class);
        resultIntent.putExtra("_originkey", true); // Notify which activity called this
        resultIntent.putExtra("_creationvideopath", creationOutPath);
        resultIntent.putExtra("_orgVidMetaData", mOriginalVideoMetaData);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(CreateVideoActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The same activity and request code 0 match the fallback PendingIntent, so
        // FLAG_CANCEL_CURRENT cancels it and only this one, carrying the video path, stays valid.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        mNotificationBuilder.setContentIntent(resultPendingIntent);
        mNotificationBuilder.setContentTitle(getString(R.string.notif_creating_vid_completed));
        mNotificationBuilder.setContentText(getString(R.string.notif_tap_for_vid))
                .setProgress(0, 0, false);
        mNotificationBuilder.setCategory(Notification.CATEGORY_SOCIAL);
        mNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        // DEFAULT_ALL adds sound, vibration and lights to this notification; it gets its own ID
        // because the progress notification was cancelled above.
        mNotificationManager.notify(mFinishedNotificationID, mNotificationBuilder.build());
        Intent localintent = new Intent("be.torretec.CREATEVIDEO");
        // Current equal to total tells the activity the bar is at 100%, since the poller never
        // sends 100 itself.
        localintent.putExtra("_creationcurrentprogress", mCreationTotalProcess);
        localintent.putExtra("_creationtotalprogress", mCreationTotalProcess);
        localintent.putExtra("_creationvideopath", creationOutPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localintent);
    }

    /**
     * Only logs the memory trim levels while running; the service frees nothing here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch(level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.e(TAG, "device is running moderately low on memory...");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Log.e(TAG, "the device is running low on memory!");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.e(TAG, "device is running extremely low on memory !!");
                break;
        }
    }

    /**
     * IntentService stops once all its intents are handled; removing the callbacks stops the
     * main-thread poller from running on after the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this, "Service successfully stopped.", Toast.LENGTH_SHORT).show();
        mProgressBarHandler.removeCallbacks(mUpdateProgressbarRunnable);
    }

    /**
     * Maps the current step to the string resource the activity shows beside the progress.
     */
    private String getTextForCurrentProcessStep() {
        switch (mCurrentProcessStep) {
            case PREPARING:
                return getResources().getString(R.string.preparing);
            case CONCAT_VID_TO_TRIMMED_VID:
                return getResources().getString(R.string.loading_final_part);
            case FINISHED:
                return getResources().getString(R.string.finished);
            case IMG_TO_VID:
                return getResources().getString(R.string.loading_thug_part);
            case STICKERS_ON_IMG:
                return getResources().getString(R.string.loading_stickers_part);
            case SOUND_ON_VID:
                return getResources().getString(R.string.loading_sound_part);
            case WATERMARK_ON_VID:
                return getResources().getString(R.string.loading_text_part);
            default:
                return getResources().getString(R.string.loading_default);
        }
    }

}
