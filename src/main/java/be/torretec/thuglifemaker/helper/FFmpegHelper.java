/*
 * Runs ffmpeg commands through the LoadJNI wrapper and reads the log file each run writes into the
 * temp folder. The constructor calls setUp, which fixes the work folder, log path and
 * ProgressCalculator, and it requires the activity to implement OnFFmpegProcessingListener.
 * executeCommand saves the command in preferences, holds a partial wake lock, deletes the old log,
 * runs the command and judges the result from the log's status line. While it runs, a
 * ProgressBarRunnable posted on a Handler polls the calculator and animates the given bar.
 * getVideoMetadata runs an input-only command and parses that same log, and isProcessing and
 * mProgressBar are shared between the run, stopProcessing and the poller.
 */
package be.torretec.thuglifemaker.helper;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegHelper {

    private static final String TAG = "FFmpegHelper";
    private final Activity mActivity;
    /**
     * Delay in milliseconds between polls of the progress calculator, and also before the first
     * poll.
     */
    private int REFRESH_PROGRESSBAR_TIMER = 300;
    private LoadJNI vk;
    private String workFolder = null;
    /**
     * Built with no arguments, so it is bound to the looper of the thread that constructs this
     * helper, and polls run on that thread.
     */
    private Handler mProgressBarHandler = new Handler();
    /**
     * Created lazily in executeCommand and set to null when the command ends, so each run gets a
     * fresh poller.
     */
    private Runnable mUpdateProgressbarRunnable;
    private ProgressBar mProgressBar;
    /**
     * Set just before the run and cleared after it; stopProcessing does nothing while it is false,
     * and the poller reads it to detect an indeterminate start.
     */
    private boolean isProcessing = false;
    private ProgressCalculator progressCalculator;
    /**
     * Static and rewritten by every instance's setUp, so it holds the log path of whichever helper
     * was set up last.
     */
    public static String vkLogPath;
    /**
     * A new lock is created for each executeCommand that has a context, and it is released in that
     * call's finally block.
     */
    private PowerManager.WakeLock wakeLock;
    private OnFFmpegProcessingListener mListener;
    /**
     * Helper flag.
     * Indicator if command runs zoompan filter.
     * Used in conjunction with {@link #mListener}
     */
    private boolean mCommandWithZoompan = false;

    public FFmpegHelper(Activity activity) {
        mActivity = activity;
        setUp(activity);
        // A host without the interface is rethrown with a message naming the activity, so the
        // error comes at construction and not at the first progress callback.
        try {
            mListener = (OnFFmpegProcessingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFFmpegProcessingListener");
        }
    }

    /**
     * Builds the log path from the temp folder, binds a ProgressCalculator to that log, copies the
     * library license from assets into the work folder if needed and creates the native loader.
     * The constructor ignores the returned flag.
     */
    public boolean setUp(Activity activity) {

        workFolder = Helper.getTempFolderPath();
        Log.i(TAG, "workFolder: " + workFolder);
        vkLogPath = workFolder + "vk.log";

        progressCalculator = new ProgressCalculator(vkLogPath);

        if ((workFolder == null) || (vkLogPath == null) || (progressCalculator == null)) {
            return false;
        }

        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(activity, workFolder);

        vk = new LoadJNI();

        return true;
    }

    /**
     * Asks the native run to exit and removes pending progress polls, but only when a command is
     * in progress, the loader exists and a context is given; each other case only logs.
     * isProcessing stays set here and is cleared by executeCommand after its run call returns.
     */
    public void stopProcessing(Context applicationContext) {

        Log.v(TAG, "Requesting stop ffmpeg processing!");
        if (isProcessing) {
            if (vk != null) {

                if (applicationContext != null) {
                    vk.fExit(applicationContext);
                    Log.v(TAG, "x Succesfully exited.");
                    if (mUpdateProgressbarRunnable != null) {
                        mProgressBarHandler.removeCallbacks(mUpdateProgressbarRunnable);
                        Log.v(TAG, "x Succesfully exited and removed callbacks.");
                    }
                } else {
                    Log.v(TAG, "... applicationContext is null can't do shit.");
                }
            } else {
                Log.v(TAG, "... vk is null can't do shit.");
            }
        } else {
            Log.v(TAG, "... its not processing, nothing to stop.");
        }
    }

    /**
     * Executes ffmpeg command.
     *
     * @param ctx              needed to create wakelock and to run the command
     * @param cmd              cmd String array
     * @param pbar             should give valid progressbar to look for progress
     * @param checkEmailStatus if true check for transcoding status and send a rapport message if fail
     * @return result if everything is ok true else false
     */
    public boolean executeCommand(Context ctx, String[] cmd, ProgressBar pbar, boolean checkEmailStatus, String taskName) {

        // Turns false when vk.run throws or the log's status says that ffmpeg failed.
        boolean result = true;

        // Without a context the command still runs, but it is not saved to preferences and no wake
        // lock is held.
        if (ctx != null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("Ffmpeg", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // commit writes synchronously, so the latest command and task name are stored before
            // the native run starts.
            editor.putString("latest_cmd", stringArrayToString(cmd));
            editor.putString("latest_task", taskName);
            editor.commit();

            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off during a
            // long run.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "be.torretec:thuglifevideomaker.FFMPEG_COMMAND_WAKELOCK");
            wakeLock.acquire();

        }

        // The check is a substring search over the joined command, so any argument containing
        // "zoompan" sets the flag passed to the listener.
        if (stringArrayToString(cmd).indexOf("zoompan") >= 0) {
            mCommandWithZoompan = true;
        } else {
            mCommandWithZoompan = false;
        }

        if (mUpdateProgressbarRunnable == null) {
            mUpdateProgressbarRunnable = new ProgressBarRunnable();
        }

        // Polling starts only when a bar is given; the bar is reset to 0 and the first poll fires
        // after REFRESH_PROGRESSBAR_TIMER milliseconds.
        if (pbar != null) {
            mProgressBar = pbar;
            mProgressBar.setProgress(0);
            mProgressBarHandler.postDelayed(mUpdateProgressbarRunnable, REFRESH_PROGRESSBAR_TIMER);
        }

        // The previous log is deleted first, so the calculator and the status check below read
        // only this run's output.
        GeneralUtils.deleteFileUtil(vkLogPath);
        Log.v(TAG, "Executing command..." + stringArrayToString(cmd) + "\n With workfolder => " + workFolder);

        if (vk == null) {
            vk = new LoadJNI();
        }

        try {
            isProcessing = true;
            vk.run(cmd, workFolder, ctx); // running ffmpeg
            Log.v(TAG, "...vk run ended...");
            GeneralUtils.copyFileToFolder(vkLogPath, Helper.getTempFolderPath());

        } catch (Exception e) {
            Log.e(TAG, "vk run exception." + e.getMessage());
            result = false;
        } finally {
            // Releasing in finally keeps a throwing run from leaving the CPU lock held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // Only the exact text "Transcoding Status: Failed" counts as failure here; any other
        // status leaves the result as the try block set it.
        if (GeneralUtils.getReturnCodeFromLog(vkLogPath).equals("Transcoding Status: Failed")) {
            result = false;
        }

        // With checkEmailStatus the same log is read again, and on failure a report is sent
        // through SendRapportMessage.
        if (checkEmailStatus) {
            checkTranscodingStatus(ctx, cmd, taskName);
        }

        isProcessing = false;
        Log.v(TAG, "...command Ended.");
        // Dropping the bar, removing pending polls and nulling the runnable leaves nothing from
        // this run for the next command's poller.
        mProgressBar = null;
        mProgressBarHandler.removeCallbacks(mUpdateProgressbarRunnable);
        mUpdateProgressbarRunnable = null;


        return result;
    }

    /**
     * Reads the status from the current log; on the exact failure text it starts a
     * SendRapportMessage task with the joined command, task name and log path, and otherwise only
     * logs.
     */
    public void checkTranscodingStatus(Context ctx, String[] cmd, String taskName) {
        String cmdStatusResult = GeneralUtils.getReturnCodeFromLog(vkLogPath);
        String cmdToString = stringArrayToString(cmd);

        Log.v(TAG, "Command status : " + cmdStatusResult);
        if (cmdStatusResult.equals("Transcoding Status: Failed")) {
            Log.v(TAG, "FAILED executed ffmpeg command. Check: " + vkLogPath + " for more info.");
            SendRapportMessage email = new SendRapportMessage(ctx, cmdToString, taskName, vkLogPath, null);
            email.execute();
        } else {
            Log.v(TAG, "Succesfully executed ffmpeg command. Check: " + vkLogPath + " for more info.");
        }
    }

    /**
     * Joins the array into one space-separated string for logs, preferences and the zoompan check.
     * Arrays.toString gives "[ffmpeg, -i, a.mp4]"; cutting the brackets and dropping commas gives
     * "ffmpeg -i a.mp4", and commas inside an argument are dropped too. A null array, or text
     * under 10 characters such as "[ffmpeg]" with 8, returns a fixed placeholder.
     */
    private String stringArrayToString(String[] dataArr) {
        if (dataArr != null) {
            String data = Arrays.toString(dataArr);

            if (data.length() < 10) {
                return "Cant parse command string (1)";
            } else {
                // Cuts the [] in the start and end, and removes the commas
                return data.substring(1, data.length() - 1).replaceAll(",", "");
            }
        } else {
            return "Cant parse command string (2)";
        }
    }

    /**
     * Get metadata of video file.
     * eg. command: ffmpeg -i thug.mp4
     * The vk.log output of that command is parsed line by line.
     *
     * @param c       context necessary to run the command
     * @param pathSrc path of source file on storage
     * @return video metadata relevant for situation as Bundle with STRING key values of {@link FFmpegVideoMetadata}
     * @throws IOException
     */
    public Bundle getVideoMetadata(Context c, String pathSrc) throws IOException {
        // An input-only command makes ffmpeg print the stream description into the log, which is
        // all this method reads; the result of executeCommand is not used.
        String[] cmd = new String[]{"ffmpeg", "-i", pathSrc};
        Bundle meta = new Bundle();
        executeCommand(c, cmd, null, true, "getVideoMetadata");
        // readLine turns each byte into one character; since keys are put line by line, a later
        // line overwrites a value set by an earlier one.
        RandomAccessFile file = new RandomAccessFile(vkLogPath, "r");
        String line;
        while ((line = file.readLine()) != null) {
            /**
             * After seeing the Output #0x of ffmpeg I found that different versions and devices
             * showed slight variations within the outputs.
             * So if stream # starts
             *     1. Split on , and use elements with X to find width/height
             *     2. If nothing use: Matcher m = Pattern.compile("\\d+x\\d+").matcher(elm);
             */

            if (line.trim().startsWith("Stream #0:0")) {
                // The size is looked for only on the first stream, "#0:0", and only when it is a
                // video stream.
                if (line.contains("Video")) {
                    boolean match = false;

                    // Each comma-separated field with an 'x' after its first character is tried. A
                    // field of 5 to 9 characters such as "1920x1080" is split on 'x' directly; a
                    // longer one with SAR or DAR, such as "1280x720 [SAR 1:1 DAR 16:9]", is first
                    // cut to "1280x720" before the '['.
                    String[] split = line.split(",");
                    if (split.length > 0) {
                        for (String s : split) {
                            s = s.trim();
                            if (s.indexOf("x") > 0) {
                                String widthSplitted = null;
                                String heightSplitted = null;

                                if (s.length() >= 5 && s.length() <= 9) {
                                    // Example: 1920x1080
                                    widthSplitted = s.split("x")[0];
                                    heightSplitted = s.split("x")[1];

                                } else if (s.indexOf("SAR") > 0 || s.indexOf("DAR") > 0) {
                                    // Example: 84886X7 [SAR 1:1 DAR 7455:1906]

                                    String subX = s.substring(0, s.indexOf("[") - 1);
                                    widthSplitted = subX.split("x")[0].trim();
                                    heightSplitted = subX.split("x")[1].trim();
                                }

                                if (widthSplitted != null && heightSplitted != null) {
                                    try {
                                        // A non-numeric part throws here and leaves WIDTH and
                                        // HEIGHT as an earlier field set them.
                                        int width = Integer.parseInt(widthSplitted);
                                        int height = Integer.parseInt(heightSplitted);

                                        meta.putInt(FFmpegVideoMetadata.WIDTH, width);
                                        meta.putInt(FFmpegVideoMetadata.HEIGHT, height);

                                        match = true;
                                    } catch (NumberFormatException e) {
                                        Log.v(TAG, "Could not parse integer");
                                        match = false;
                                    }
                                }

                            }

                        }
                    }
                    // This fallback only logs what the pattern finds and puts nothing into the
                    // bundle.
                    if (!match) {
                        Pattern expression = Pattern.compile("\\d+x\\d+");
                        Matcher m = expression.matcher(line);
                        Log.v(TAG, "==> Stream # starts , found pattern?= " + m.matches());

                        if (m.matches()) {
                            while (m.find()) {
                                Log.v(TAG, "==> found: " + m.group());
                            }
                        }
                    }
                }

            }

            // A line with "rotate" after its first character, such as "    rotate          : 90",
            // yields the text after its first ':' as the angle; a non-integer is logged and
            // skipped.
            if (line.indexOf("rotate") > 0) {
                int rotation;
                String rotate = line.split(":")[1];
                try {
                    rotation = Integer.parseInt(rotate.trim());
                    meta.putInt(FFmpegVideoMetadata.ROTATION, rotation);

                } catch (NumberFormatException e) {
                    Log.v(TAG, "Could not parse integer");
                }
            }
            // Newer ffmpeg logs "displaymatrix: rotation of -90.00 degrees", which stores -90.
            Matcher rotationOf = Pattern.compile("rotation of (-?\\d+)").matcher(line);
            // It writes the same key as the "rotate" line, so whichever rotation appears later in
            // the log wins.
            if (rotationOf.find()) {
                meta.putInt(FFmpegVideoMetadata.ROTATION, Integer.parseInt(rotationOf.group(1)));
            }

            // Takes up to 20 characters from "SAR" and keeps the text between the first and second
            // space. For "SAR 1:1 DAR 16:9], 25 fps" the spaces sit at 3 and 7, giving "1:1". Both
            // spaces must fall inside those 20 characters, and the line must contain a ':'
            // somewhere.
            int sar = line.indexOf("SAR");
            int points = line.indexOf(":");
            if (sar >= 0 && points >= 0) {
                String sarLine = line.substring(sar, Math.min(sar + 20, line.length()));
                int firstSpace = sarLine.indexOf(" ");
                int secondSpace = sarLine.indexOf(" ", firstSpace + 1);
                if (firstSpace > 0 && secondSpace > 0) {
                    String sarString = sarLine.substring(firstSpace + 1, Math.min(secondSpace, sarLine.length())).trim();

                    if (sarString.indexOf(":") > 0) {
                        meta.putString(FFmpegVideoMetadata.SAR, cleanStringToSARorDARFormat(sarString));
                    }
                }
            }
            int dar = line.indexOf("DAR");
            // Point should be there as its 5:4 ect (

            if (dar >= 0 && points >= 0) {
                // The same cut for DAR: in "DAR 16:9], 25 fps" the spaces sit at 3 and 10, giving
                // "16:9],", which the cleaner reduces to "16:9".
                String darLine = line.substring(dar, Math.min(dar + 20, line.length()));
                int firstSpace = darLine.indexOf(" ");
                int secondSpace = darLine.indexOf(" ", firstSpace + 1);

                if (firstSpace > 0 && secondSpace > 0) {
                    String darString = darLine.substring(firstSpace + 1, Math.min(secondSpace, darLine.length())).trim();
                    if (darString.indexOf(":") > 0) {
                        meta.putString(FFmpegVideoMetadata.DAR, cleanStringToSARorDARFormat(darString));
                    }
                }
            }
        }
        file.close();

        return meta;
    }

    /**
     * Keeps only the first ':' and then strips every character whose Character.getNumericValue is
     * negative, such as ']' or ','. Example: "1:1:2" loses its second ':' to become "1:12", and
     * "16:9]," becomes "16:9". Letters have non-negative numeric values, so they are kept.
     */
    private String cleanStringToSARorDARFormat(String str) {
        // Remove every ':' after the first one
        while (str.indexOf(":", str.indexOf(":") + 1) > 0) {
            int indexAferFirstPoint = str.indexOf(":", str.indexOf(":") + 1);
            str = str.substring(0, indexAferFirstPoint) + str.substring(Math.min(indexAferFirstPoint + 1, str.length()));

        }

        if (str.length() - str.replace(":", "").length() == 1) {
            char[] chars = str.toCharArray();
            List<String> wrongChars = new ArrayList<>();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c != ':') {
                    if (Character.getNumericValue(c) < 0) {
                        wrongChars.add(String.valueOf(c));
                    }
                }
            }
            Log.v(TAG, "wrong chars found for " + str + ": " + wrongChars.size());
            for (int i = 0; i < wrongChars.size(); i++) {
                str = str.replace(wrongChars.get(i), "");
            }
        }

        Log.v(TAG, "After clean" + str);
        return str;
    }

    /**
     * Keys of the bundle from getVideoMetadata: WIDTH, HEIGHT and ROTATION hold ints, SAR and DAR
     * hold strings, and any key is absent when the log lacks it.
     */
    public static class FFmpegVideoMetadata {
        public static final String ROTATION = "ROTATION";
        public static final String SAR = "SAR";
        public static final String DAR = "DAR";
        public static final String WIDTH = "WIDTH";
        public static final String HEIGHT = "HEIGHT";
    }

    /**
     * Polls the calculator every REFRESH_PROGRESSBAR_TIMER milliseconds on mProgressBarHandler.
     * While a bar is set, each poll reports the state to the listener and animates the bar
     * forward, and reposting stops once progress reaches 100.
     */
    class ProgressBarRunnable implements Runnable {
        @Override
        public void run() {

            int progress = progressCalculator.calcProgress(); // value between 0 and 100

            if (mProgressBar != null) {
                boolean showProgress = false;
                boolean isIndeterminate = false;
                final int maxProgress = mProgressBar.getMax();

                // Both flags are true only while a command runs and the calculator still reports
                // 0, and then only while the bar value is at most 100. Once progress is above 0
                // the listener gets false for both.
                if (isProcessing && progress == 0) {
                    isIndeterminate = true;
                    showProgress = mProgressBar.getProgress() <= 100;
                }
                mListener.onFfmpegProcessing(showProgress, isIndeterminate, mCommandWithZoompan);

                if ((progress > 0) && (progress < 100)) {
                    // Bar changes for progress between 1 and 99 go through runOnUiThread, since
                    // the poll runs on the handler's thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The value is multiplied by 100, so 42 becomes 4200 against the bar's
                            // max. The animation starts only when that is above the current value,
                            // so the bar never moves back.
                            int scaledProgress = progress * 100;
                            Log.v(TAG, "Multi progress: " + scaledProgress + "/" + maxProgress);

                            if (mProgressBar.getProgress() < scaledProgress) {
                                // Slide the progress by itself.

                                ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", scaledProgress);
                                animation.setDuration(1000);
                                animation.setInterpolator(new LinearInterpolator());
                                animation.start();
                            }
                        }
                    });
                } else if (progress == 100) {
                    // At 100 the bar is animated to its max, the calculator is reset for the next
                    // command and this runnable's callbacks are removed.
                    Log.v(TAG, "Progress: " + maxProgress + "/" + maxProgress);
                    if (mProgressBar != null) {
                        if (mProgressBar.getProgress() < maxProgress) {
                            ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", maxProgress);
                            animation.setDuration(500).setInterpolator(new LinearInterpolator());
                            animation.start();
                        }
                    }

                    Log.i(TAG, "==== progress is 100, exiting Progress update thread");
                    progressCalculator.initCalcParamsForNextInter();
                    // This assures that even if one progress thraed failed, the next one is starting empty.
                    mProgressBarHandler.removeCallbacks(this);
                }
            }

            // Any value other than 100 reposts, even when no bar is set, so polling goes on until
            // 100 or until executeCommand removes the callbacks.
            if (progress != 100) { // keep polling until the progress reaches 100
                mProgressBarHandler.postDelayed(this, REFRESH_PROGRESSBAR_TIMER);
            }
        }
    }

    /**
     * Callback interface for the activity that should hold an instance of {@link FFmpegHelper}.
     * Methods give back ffmpeg state,progress for zoompan and other filters,..
     */
    public interface OnFFmpegProcessingListener {
        /**
         * Called on the poller's thread at each poll that finds a bar set; the first argument is
         * true only during an indeterminate start.
         */
        void onFfmpegProcessing(boolean isFfmpegProcessing, boolean isIndeterminateProgress, boolean isZoompanFilterIncluded);
    }
}
