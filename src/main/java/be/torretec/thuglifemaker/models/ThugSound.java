/*
 * Represents one selectable sound by its file path and derives a display name from that path;
 * subclasses add a resource id or a fixed label.
 */
package be.torretec.thuglifemaker.models;

import android.net.Uri;

import be.torretec.thuglifemaker.helper.Helper;

public class ThugSound {

    private String filePath;
    private boolean isSelected;

    public ThugSound(String soundFilePath) {
        this.isSelected = false;
        this.filePath = soundFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Takes the last path segment, passes it through Helper.removeExtension, turns underscores
     * into spaces and upper-cases the first character, so "thug life" ends as "Thug life".
     */
    public String getSoundName() {
        String fileName;

        Uri uri = Uri.parse(getFilePath());
        fileName = uri.getLastPathSegment();
        fileName = Helper.removeExtension(fileName);
        fileName = fileName.replace("_", " ");
        fileName = capitalize(fileName);

        return fileName;
    }

    private String capitalize(String aVerySimpleString) {
        return Character.toUpperCase(aVerySimpleString.charAt(0)) + aVerySimpleString.substring(1);
    }

}
