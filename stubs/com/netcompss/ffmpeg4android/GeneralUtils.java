/*
 * Stand-in for the ffmpeg4android library's GeneralUtils (no registry serves it): the file
 * helpers that FFmpegHelper calls around a LoadJNI run.
 */
package com.netcompss.ffmpeg4android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class GeneralUtils {

    private static final String LICENSE_FILE = "ffmpeglicense.lic";

    public static boolean deleteFileUtil(String path) {
        return new File(path).delete();
    }

    /** Copies the file into the folder; a file that is already there is left as it is. */
    public static void copyFileToFolder(String filePath, String folderPath) {
        File source = new File(filePath);
        File target = new File(folderPath, source.getName());
        try {
            if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // nothing to copy
        }
    }

    /** The log's last "Transcoding Status: ..." line, or an unknown status without one. */
    public static String getReturnCodeFromLog(String logPath) {
        String status = "Transcoding Status: Unknown";
        try {
            for (String line : new String(Files.readAllBytes(new File(logPath).toPath()), StandardCharsets.UTF_8).split("[\r\n]")) {
                if (line.startsWith("Transcoding Status:")) {
                    status = line.trim();
                }
            }
        } catch (IOException ignored) {
            // no log: the status stays unknown
        }
        return status;
    }

    /** Copies the licence file from the app's assets when the assets hold one and the folder lacks it. */
    public static void copyLicenseFromAssetsToSDIfNeeded(Context context, String workFolder) {
        File target = new File(workFolder, LICENSE_FILE);
        try {
            if (target.exists() || !Arrays.asList(context.getAssets().list("")).contains(LICENSE_FILE)) {
                return;
            }
            try (InputStream in = context.getAssets().open(LICENSE_FILE); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException ignored) {
            // no licence to copy
        }
    }
}
