/*
 * A bundled sound whose path is the Helper sounds folder plus the file name, with its resource id
 * kept alongside.
 */
package be.torretec.thuglifemaker.models;

import android.content.Context;

import be.torretec.thuglifemaker.helper.Helper;

public class ThugStandardSound extends ThugSound {
    private int resourceId;

    public ThugStandardSound(Context context, int resourceId, String soundFileName) {
        super(Helper.getSoundsFolderPath(context) + soundFileName);
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }


}
