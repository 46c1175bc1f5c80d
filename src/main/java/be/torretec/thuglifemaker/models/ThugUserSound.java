/*
 * A user-supplied sound: temporary ones always show the fixed name "My thug sound", others show
 * the file name after Helper.removeExtension, without the base class's underscore and
 * capitalization changes.
 */
package be.torretec.thuglifemaker.models;

import android.net.Uri;

import be.torretec.thuglifemaker.helper.Helper;

public class ThugUserSound extends ThugSound {

    private boolean isTempSound;

    public ThugUserSound(String soundFilePath, boolean isTempSound) {
        super(soundFilePath);
        this.isTempSound = isTempSound;
    }

    @Override
    public String getSoundName() {
        return (!isTempSound) ? Helper.removeExtension(Uri.parse(getFilePath()).getLastPathSegment()) : "My thug sound";
    }
}
