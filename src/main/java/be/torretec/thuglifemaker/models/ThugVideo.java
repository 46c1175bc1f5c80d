/*
 * Holds a saved video's path, name, date text, duration text and thumbnail, can delete its file,
 * and sorts newest first. compareTo parses both date strings with the "dd-MM-yyyy HH:mm" pattern
 * and compares them in reverse order.
 */
package be.torretec.thuglifemaker.models;

import android.graphics.Bitmap;

import be.torretec.thuglifemaker.helper.Helper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Model class for a saved video
public class ThugVideo implements Comparable<ThugVideo> {
    private String absolutePath;
    private String name;
    private String date;
    private String duration;
    private Bitmap thumbnail;

    public ThugVideo(String name, String date, String duration, Bitmap thumbnail, String absolutePath) {
        this.name = name;
        this.date = date;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.absolutePath = absolutePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String path) {
        this.absolutePath = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Bitmap getThumbnail() {
        // Downscales through Helper on every call and stores the result, replacing the kept
        // bitmap.
        if(thumbnail != null) {
            thumbnail = Helper.getResizedBitmapForThumbnail(thumbnail, 200);
        }
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean deleteVideo() {
        File videoToDelete = new File(absolutePath);
        // Returns File.delete's result: false when the file could not be removed.
        return videoToDelete.delete();
    }

    /*
    * Orders videos by date, newest first.
    * */
    @Override
    public int compareTo(ThugVideo anotherVideo) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        // Calendar.getInstance starts at the current time, so a date that fails to parse counts as
        // now; the exception is only printed.
        Calendar thisDate = Calendar.getInstance();

        try {
            thisDate.setTime(dateFormat.parse(this.getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar otherDate = Calendar.getInstance();
        try {
            otherDate.setTime(dateFormat.parse(anotherVideo.getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Arguments are reversed so the later of two dates compares as smaller and sorts first.
        return otherDate.compareTo(thisDate);
    }

}
