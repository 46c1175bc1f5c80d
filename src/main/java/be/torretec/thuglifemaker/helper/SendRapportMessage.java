/*
 * Posts a JSON failure report about an ffmpeg command in the background. doInBackground picks the
 * feedback text, builds the JSON with the command, task name and app and Android versions, and
 * hands it to Helper.post with a callback that only logs the outcome.
 */
package be.torretec.thuglifemaker.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a rapport message with the ffmpeg command, task name and vk.log output (or the given error message).
 */

public class SendRapportMessage extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "SendTranscodingError";
    private Context mContext;
    private String mCommand;
    private String mVkLogPath;
    private final String mTaskName;
    /**
     * When not null, this text is sent in place of the log file's contents.
     */
    private String mErrorMsg;

    public SendRapportMessage(Context context, String cmd, String taskName, String vkLogPath, String errorMessage) {
        mContext = context;
        mCommand = cmd;
        mTaskName = taskName;
        mVkLogPath = vkLogPath;
        mErrorMsg = errorMessage;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Feedback choice: a given error message wins, then the contents of the log file if it
        // exists, and otherwise this default text.
        String feedback = "Could not read the vk log file...";

        if (mErrorMsg != null) {
            Log.v(TAG, feedback);
            feedback = mErrorMsg;
        } else if (mVkLogPath != null) {
            File log = new File(mVkLogPath);
            if (log.exists()) {
                feedback = Helper.readFile(mVkLogPath);
            }
        }

        JSONObject json = new JSONObject();
        // A JSONException only prints its stack trace, so the post still goes ahead with the
        // fields put before it.
        try {
            json.put("name", "ffmpeg_transcoding_error");
            json.put("email", "");
            json.put("task_name", mTaskName);
            json.put("command", mCommand);

            json.put("feedback", feedback);

            json.put("app_version", Helper.getAppVersion(mContext) + " (" + Helper.getAppCode(mContext) + ")");
            json.put("android_version", (Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"));
            json.put("device", "unknown");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The outcome is only logged in the callback, and an IOException from Helper.post is
            // only printed, so the caller gets no result either way.
            Helper.post("http://stats.example/stats/feedback2.php", json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.v(TAG, "onFailure: " + e.getMessage());

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.v(TAG, "SendTranscodingError Response: " + response.isSuccessful());
                    // Closing the response gives its connection back to the pool
                    response.close();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
