/*
 * Stand-in for the RecyclerView library's LinearLayoutManager (no registry serves
 * android.support): the stand-in RecyclerView always lays its items out in a vertical list.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
