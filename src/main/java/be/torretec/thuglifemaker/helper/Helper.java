/*
 * Holds static state and helpers shared by both activities, the service and the dialogs.
 * loadAppData must run first: it builds the sticker, watermark and standard sound lists and copies
 * each resource to a file, because ffmpeg reads files. The folder getters create missing folders
 * and return paths ending in "/". The rest are stateless conversions for times, zoom windows, view
 * sizes, picked URIs and share or play intents, plus a lazily created HTTP client for posting
 * JSON.
 */
package be.torretec.thuglifemaker.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.models.Sticker;
import be.torretec.thuglifemaker.models.ThugSound;
import be.torretec.thuglifemaker.models.ThugStandardSound;
import be.torretec.thuglifemaker.models.ThugUserSound;
import be.torretec.thuglifemaker.models.ThugWatermark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's folders, data lists (stickers, watermarks, thug sounds), time formats and the small
 * view, intent and network helpers that every part shares.
 */
public class Helper {

    private static final String TAG = "Helper";
    private static final String APP_FOLDER = "ThugLifeMaker";
    /**
     * Content type for every post() body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on the first post() and reused by later ones.
     */
    private static OkHttpClient httpClient;

    /** The shared ffmpeg runner, set by CreateVideoActivity. */
    public static FFmpegHelper ffmpegHelper;
    /**
     * Replaced with a new list by each loadAppData call, so a reference taken earlier keeps the
     * old list.
     */
    public static ArrayList<ThugWatermark> availableWatermarks = new ArrayList<>();
    private static ArrayList<Sticker> availableStickers = new ArrayList<>();
    private static ArrayList<ThugStandardSound> standardSounds = new ArrayList<>();

    /** Watermark positions, compared by the creation service with equals. */
    public static class PositionOptions {
        public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
        public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";
        public static final String TOP_LEFT = "TOP_LEFT";
        public static final String TOP_RIGHT = "TOP_RIGHT";
        public static final String BOTTOM_CENTER = "BOTTOM_CENTER";
        public static final String TOP_CENTER = "TOP_CENTER";
    }

    /**
     * Fills the stickers, watermarks and standard sounds lists and copies each of their resources
     * to its folder when it isn't there yet, so that ffmpeg can read the files.
     */
    public static void loadAppData(Context context) {
        // Each call rebuilds the lists from scratch, so calling it from several onCreate methods
        // never doubles an entry.
        availableStickers = new ArrayList<>();
        availableStickers.add(new Sticker(context, R.drawable.sticker_glasses_1, "sticker_glasses_1.png", Sticker.StickerType.GLASSES));
        availableStickers.add(new Sticker(context, R.drawable.sticker_glasses_2, "sticker_glasses_2.png", Sticker.StickerType.GLASSES));
        availableStickers.add(new Sticker(context, R.drawable.sticker_cigarette_1, "sticker_cigarette_1.png", Sticker.StickerType.CIGARETTES));
        availableStickers.add(new Sticker(context, R.drawable.sticker_hat_1, "sticker_hat_1.png", Sticker.StickerType.HATS));
        for (Sticker sticker : availableStickers) {
            // Copies to the sticker's file path only when that file is missing, so an existing
            // file is never overwritten.
            copyResourceIfMissing(context, sticker.getResourceId(), sticker.getFilePath());
        }

        availableWatermarks = new ArrayList<>();
        availableWatermarks.add(new ThugWatermark(context, R.drawable.watermark_thug_life_1, "watermark_thug_life_1.png", 400, 100, 0.3f, 0.4f, 0.5f));
        availableWatermarks.add(new ThugWatermark(context, R.drawable.watermark_thug_life_2, "watermark_thug_life_2.png", 300, 150, 0.25f, 0.35f, 0.45f));
        for (ThugWatermark watermark : availableWatermarks) {
            copyResourceIfMissing(context, watermark.getResourceId(), watermark.getFilePath());
        }

        standardSounds = new ArrayList<>();
        standardSounds.add(new ThugStandardSound(context, R.raw.big_boss, "big_boss.mp3"));
        standardSounds.add(new ThugStandardSound(context, R.raw.gangsta_beat, "gangsta_beat.mp3"));
        for (ThugStandardSound sound : standardSounds) {
            copyResourceIfMissing(context, sound.getResourceId(), sound.getFilePath());
        }
    }

    private static void copyResourceIfMissing(Context context, int resourceId, String path) {
        File file = new File(path);
        // An existing file is kept as it is, so changed resource content does not replace it.
        if (file.exists()) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            copy(in, file);
        } catch (IOException e) {
            // A failed copy is only logged, and the list entry still points at the missing file.
            Log.e(TAG, "Could not copy resource to " + path, e);
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; each chunk writes
            // only the bytes actually read.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    // ===== Folders (each ends in "/" and is created when missing) =====

    private static String folder(File parent, String name) {
        File dir = new File(parent, name);
        // The result of mkdirs is not checked; a folder that already exists is simply used.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    private static File externalAppFolder() {
        // The app's folder sits on shared external storage, unlike the internal folders below
        // under getFilesDir.
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
    }

    /** Work files and ffmpeg's vk.log. */
    public static String getTempFolderPath() {
        return folder(externalAppFolder(), "temp");
    }

    /** The finished videos. */
    public static String getUserVideosPathV2() {
        return folder(externalAppFolder(), "videos");
    }

    /** The user's own saved thug sounds. */
    private static String getUserSoundsFolderPath() {
        return folder(externalAppFolder(), "sounds");
    }

    public static String getAccsFolderPath(Context context) {
        return folder(context.getFilesDir(), "accs");
    }

    public static String getSoundsFolderPath(Context context) {
        return folder(context.getFilesDir(), "sounds");
    }

    public static String getWatermarksFolderPath(Context context) {
        return folder(context.getFilesDir(), "watermarks");
    }

    /** File names of the finished videos (.mp4). */
    public static ArrayList<String> getAllUserVideos() {
        ArrayList<String> names = new ArrayList<>();
        // list() gives null when the folder can't be read, which yields an empty list.
        String[] files = new File(getUserVideosPathV2()).list();
        if (files != null) {
            for (String name : files) {
                // The extension check ignores case, so "CLIP.MP4" counts too.
                if (name.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    // ===== Data lists =====

    public static ArrayList<Sticker> getStickersOfType(Sticker.StickerType type) {
        ArrayList<Sticker> stickers = new ArrayList<>();
        for (Sticker sticker : availableStickers) {
            if (sticker.getStickerType() == type) {
                stickers.add(sticker);
            }
        }
        return stickers;
    }

    /**
     * Linear search; null when no sticker uses that resource id, e.g. the 0 the sticker dialog
     * gets when nothing is placed.
     */
    public static Sticker getStickerWithResourceId(int resourceId) {
        for (Sticker sticker : availableStickers) {
            if (sticker.getResourceId() == resourceId) {
                return sticker;
            }
        }
        return null;
    }

    public static ThugWatermark getWatermarkWithFilePath(String filePath) {
        for (ThugWatermark watermark : availableWatermarks) {
            if (watermark.getFilePath().equals(filePath)) {
                return watermark;
            }
        }
        return null;
    }

    /** The standard sounds, then the user's saved ones. */
    public static ArrayList<ThugSound> getAllThugSounds() {
        // Standard sounds come first, in their loadAppData order; each file in the user's sounds
        // folder becomes a ThugUserSound after them.
        ArrayList<ThugSound> sounds = new ArrayList<ThugSound>(standardSounds);
        File[] userSounds = new File(getUserSoundsFolderPath()).listFiles();
        if (userSounds != null) {
            // File sorting compares path names as text, so "My sound 10" sorts before "My sound
            // 2".
            Arrays.sort(userSounds);
            for (File file : userSounds) {
                sounds.add(new ThugUserSound(file.getAbsolutePath(), false));
            }
        }
        return sounds;
    }

    /** Copies a trimmed sound in among the user's sounds, as "My sound N", and gives its path. */
    public static String saveSound(String tempPath) throws IOException {
        String folder = getUserSoundsFolderPath();
        File target;
        int number = 1;
        // Takes the first free number, e.g. with "My sound 1.mp3" and "My sound 2.mp3" present the
        // copy becomes "My sound 3.mp3".
        while ((target = new File(folder + "My sound " + number + ".mp3")).exists()) {
            number++;
        }
        // Files.copy fails if the target exists, and the loop above has picked a name that did not
        // exist.
        Files.copy(new File(tempPath).toPath(), target.toPath());
        return target.getAbsolutePath();
    }

    public static boolean removeSound(String path) {
        return new File(path).delete();
    }

    // ===== Times =====

    /** ffmpeg's time format, HH:MM:SS.mmm. */
    public static String milliSecondsToFormat(long ms) {
        // For example 3723004 ms gives "01:02:03.004"; hours are not capped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    public static String milliSecondsToFormatMMSS(long ms) {
        // Minutes are not capped at 60, so 3723004 ms gives "62:03".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, (ms / 1000) % 60);
    }

    /** The duration shown in the videos list, in whole seconds. */
    public static String milliSecondsToSeconds(long ms) {
        // Rounds to the nearest second: 1499 ms gives "1 s" and 1500 ms gives "2 s".
        return Math.round(ms / 1000f) + " s";
    }

    public static int clamp(int value, int min, int max) {
        // Assumes min <= max; a value inside the range comes back unchanged.
        return Math.max(min, Math.min(max, value));
    }

    // ===== Zoom =====

    /**
     * The left pixel of the zoomed window in the image whose centre is at relX (a fraction of the
     * width), kept within 0 .. width - width/zoom.
     */
    public static int getAbsoluteXPosOfZoom(float relX, String imageSize, float zoom) {
        // imageSize is "WxH", so part 0 is the width; getAbsoluteYPosOfZoom below takes part 1,
        // the height.
        return zoomWindowStart(relX, Integer.parseInt(imageSize.split("x")[0]), zoom);
    }

    public static int getAbsoluteYPosOfZoom(float relY, String imageSize, float zoom) {
        return zoomWindowStart(relY, Integer.parseInt(imageSize.split("x")[1]), zoom);
    }

    private static int zoomWindowStart(float relCentre, int size, float zoom) {
        // The zoomed window is size / zoom pixels; with size 640 and zoom 2 it is 320, so a centre
        // at 0.5 starts at 320 - 160 = 160, and a centre at 0.9 gives 416, clamped to 320.
        float window = size / zoom;
        return clamp(Math.round(relCentre * size - window / 2), 0, Math.round(size - window));
    }

    // ===== Views =====

    /** Sizes the view to the largest box of the image's aspect ratio within maxW x maxH. */
    public static void makeBestSize(View view, int imgW, int imgH, int maxW, int maxH) {
        // A missing or zero image size leaves the view's layout unchanged rather than dividing by
        // zero.
        if (imgW <= 0 || imgH <= 0) {
            return;
        }
        // The smaller scale fits both limits, e.g. a 640x360 image within 1080x1080 scales by
        // 1.6875 to 1080x608.
        float scale = Math.min(maxW / (float) imgW, maxH / (float) imgH);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = Math.round(imgW * scale);
        params.height = Math.round(imgH * scale);
        view.setLayoutParams(params);
    }

    public static int getDeviceWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** Scales the bitmap down so that its longest side is maxSide; a smaller one stays as it is. */
    public static Bitmap getResizedBitmapForThumbnail(Bitmap bitmap, int maxSide) {
        // A null bitmap is returned as it is.
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSide) {
            return bitmap;
        }
        // For example 1600x900 with maxSide 400 scales by 0.25 to 400x225, with filtering on.
        float scale = maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void showReadPermissionExplanation(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.read_permission_explanation), Toast.LENGTH_LONG).show();
    }

    // ===== Intents =====

    private static Uri getContentUri(Activity activity, String path) {
        // The authority is the package name plus a fixed suffix, which must match the FileProvider
        // that the app declares.
        return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".thuglifemaker.fileprovider", new File(path));
    }

    public static void playVideo(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(activity, path), "video/mp4");
        // The grant lets the receiving app read the content URI without storage access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void shareVideo(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, getContentUri(activity, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser is always shown instead of a default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_video)));
    }

    /**
     * The file path of a picked file: a file: URI's path, or a content: URI's data copied into the
     * temp folder; null when it can't be read.
     */
    public static String getPathFromPickedUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // A file URI already names a readable path, so nothing is copied.
            return uri.getPath();
        }
        // Fallback name used when the provider gives no display name.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.v(TAG, "No display name for " + uri);
        }
        // Two picks with the same display name write to the same temp file, the later one
        // replacing the earlier.
        File target = new File(getTempFolderPath() + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            copy(in, target);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not copy " + uri, e);
            return null;
        }
        return target.getAbsolutePath();
    }

    // ===== App, files, network =====

    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The same fallback text is used when the version name is null and when the package
            // can't be found.
            return versionName != null ? versionName : "Unknow app version...";
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknow app version...";
        }
    }

    public static int getAppCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a version code that can't be read.
            return -1;
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An empty string stands for both an unreadable file and an empty one.
            return "";
        }
    }

    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts, and a leading dot is kept: "clip.final.mp4" gives
        // "clip.final", while ".hidden" and "noext" stay as they are.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Posts the JSON body to the URL in the background; the callback hears the outcome. */
    public static void post(String url, String json, Callback callback) throws IOException {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        // enqueue returns at once; the callback runs later on the client's worker thread, not on
        // the UI thread.
        httpClient.newCall(request).enqueue(callback);
    }
}
