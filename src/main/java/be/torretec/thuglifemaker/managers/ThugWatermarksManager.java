/*
 * Fills a LinearLayout with one image row per watermark from Helper.availableWatermarks and keeps
 * one row highlighted as the choice. Clicking a row looks up the watermark by the index stored in
 * the row's tag and passes it to setSelectedWatermark. That method resets every row's background,
 * colors the chosen row and reports the watermark to the hosting Activity through
 * ThugWatermarksManagerListener. The constructor casts the Activity to that listener and needs at
 * least one watermark.
 */
package be.torretec.thuglifemaker.managers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.ThugWatermark;

import java.util.ArrayList;

public class ThugWatermarksManager {

    private final String TAG = getClass().getSimpleName();
    private Activity mActivity;
    private LinearLayout mLinearLayoutContainer;
    /**
     * Refers to the same list object as Helper.availableWatermarks; rows are added in list order,
     * so list indexes double as child indexes.
     */
    private ArrayList<ThugWatermark> mWatermarksArrayList;
    private ThugWatermark mSelectedWatermark;
    private ThugWatermarksManagerListener mListener;

    public interface ThugWatermarksManagerListener {
        void onWatermarkSelected(ThugWatermark thugWatermarks);
    }


    public ThugWatermarksManager(Activity activity, LinearLayout linearLayoutContainer) {

        this.mActivity = activity;
        this.mLinearLayoutContainer = linearLayoutContainer;
        mWatermarksArrayList = Helper.availableWatermarks;
        // Throws ClassCastException unless the Activity implements ThugWatermarksManagerListener.
        mListener = (ThugWatermarksManagerListener) mActivity;

        // get(0) throws IndexOutOfBoundsException on an empty list, so at least one watermark must
        // be available.
        mSelectedWatermark = mWatermarksArrayList.get(0);
    }

    public void createWatermarksList() {


        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (int i = 0; i < mWatermarksArrayList.size(); i++) {

            View singleContainer = inflater.inflate(R.layout.watermark_single_item, null, false);

            ThugWatermark currentWatermark = mWatermarksArrayList.get(i);


            // The tag holds the list index so the shared click handler can find the watermark.
            singleContainer.setTag(i);
            singleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();
                    ThugWatermark thugWatermark = mWatermarksArrayList.get(tag);
                    setSelectedWatermark(thugWatermark);
                }
            });

            ImageView thugImg = singleContainer.findViewById(R.id.thugImg);
            thugImg.setImageResource(currentWatermark.getResourceId());


            mLinearLayoutContainer.addView(singleContainer);

            if (currentWatermark.equals(mSelectedWatermark)) {
                // This will set the selected watermark too
                setSelectedWatermark(mWatermarksArrayList.get(0));
            }
        }
    }

    private void setSelectedWatermark(ThugWatermark watermark) {

        unSelectAllWatermarks();

        // A watermark missing from the list gets no highlight but is still stored and reported.
        int watermarkPosition = mWatermarksArrayList.indexOf(watermark);
        if (watermarkPosition >= 0) {
            View watermarkElement = mLinearLayoutContainer.getChildAt(watermarkPosition);
            if (watermarkElement != null) {
                watermarkElement.setBackgroundColor(mActivity.getResources().getColor(R.color.colorSecondary));
            }
        }

        mSelectedWatermark = watermark;
        mListener.onWatermarkSelected(watermark);
    }

    private void unSelectAllWatermarks() {

        if (mLinearLayoutContainer != null) {
            int childCount = mLinearLayoutContainer.getChildCount();
            if (childCount > 0) {
                // Every child is reset because this layout has no trailing add item.
                for (int i = 0; i < childCount; i++) {
                    View view = mLinearLayoutContainer.getChildAt(i);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray_selected));
                }
            }
        }
    }
}
