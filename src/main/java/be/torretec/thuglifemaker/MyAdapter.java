/*
 * Shows a list of ThugVideo items as rows and turns taps on a row into play, share and delete
 * requests for the fragment that created it. The fragment passes in its own list and is cast to
 * OnVideoTasksListener. The adapter reads that same list object for counts and binding, so changes
 * the fragment makes to it appear once it calls a notify method. Each ViewHolder maps a click to a
 * position and calls playVideoAt, shareVideoAt or deleteVideoAt, which forward to the listener.
 */
package be.torretec.thuglifemaker;

import android.app.Fragment;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.torretec.thuglifemaker.models.ThugVideo;

import java.util.ArrayList;

class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    private Context context;
    private ArrayList<ThugVideo> videosArray;
    private OnVideoTasksListener mListener;

    /**
     * Fields are set only when the fragment is attached and has an activity. The fragment must
     * implement OnVideoTasksListener, or the cast throws ClassCastException.
     */
    public MyAdapter(Fragment fragment, ArrayList<ThugVideo> videos) {

        if (fragment.isAdded() && fragment.getActivity() != null) {
            context = fragment.getActivity().getApplicationContext();
            this.videosArray = videos;
            this.mListener = (OnVideoTasksListener) fragment;
        }
    }

    /**
     * Play and share receive the video itself, but delete receives only the row position, so the
     * listener resolves the video in its own list.
     */
    public interface OnVideoTasksListener {
        void onPlayVideo(ThugVideo video);
        void onShareVideo(ThugVideo video);
        void onDeleteVideo(int pos);
    }

    /**
     * One holder listens for clicks and long clicks on both the row container and its share
     * button, and tells them apart by view id in the handlers.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private static final String TAG = "ViewHolder";
        View mContainer;
        RelativeLayout shareBtn;

        public ViewHolder(View v) {
            super(v);
            this.mContainer = v;
            this.mContainer.setOnLongClickListener(this);
            this.mContainer.setOnClickListener(this);

            this.shareBtn = (RelativeLayout) v.findViewById(R.id.sharevideo);
            this.shareBtn.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // The long click counts as consumed only on the row container, so the following short
            // click is not also fired. A row with no position (a change pending) is left alone.
            if (v.getId() == R.id.videoItemContainer && getAdapterPosition() != RecyclerView.NO_POSITION) {
                deleteVideoAt(getAdapterPosition());
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while a change is pending: no video then
            int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.sharevideo) {
                shareVideoAt(pos);
            } else if (v.getId() == R.id.videoItemContainer) {
                playVideoAt(pos);
            }
        }
    }

    /**
     * The caller has already checked pos against NO_POSITION; it indexes the list shared with the
     * fragment.
     */
    private void playVideoAt(int pos){
        ThugVideo video = videosArray.get(pos);
        mListener.onPlayVideo(video);
    }

    private void shareVideoAt(int pos) {
        ThugVideo video = videosArray.get(pos);
        mListener.onShareVideo(video);
    }

    public void deleteVideoAt(int pos) {
        mListener.onDeleteVideo(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_single_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos) {
        // The holder's root is the row container inflated from video_single_item, so it is cast to
        // RelativeLayout and searched for its child views on each bind.
        RelativeLayout mContainer = (RelativeLayout) holder.mContainer;
        ThugVideo thugVideo = videosArray.get(pos);

        ImageView videoThumbnail = (ImageView) mContainer.findViewById(R.id.videoThumbnail);

        // With no thumbnail the image is cleared, so a recycled row shows no other video's image
        if (thugVideo.getThumbnail() != null) {
            videoThumbnail.setImageBitmap(thugVideo.getThumbnail());
        } else {
            videoThumbnail.setImageBitmap(null);
        }

        TextView dateTextView = (TextView) mContainer.findViewById(R.id.dateTextView);
        dateTextView.setText(thugVideo.getDate());

        TextView videoNameTextView = (TextView) mContainer.findViewById(R.id.videoNameTextView);
        videoNameTextView.setText(thugVideo.getName());

        // While metadata is still loading, or when it could not be read, the duration holds the
        // marker "unknown_dur" and the field is hidden. Otherwise the field is made visible again,
        // because a recycled row may have hidden it.
        TextView durationTextView = (TextView) mContainer.findViewById(R.id.durationTextView);
        if (thugVideo.getDuration().equals("unknown_dur")) {
            durationTextView.setVisibility(View.GONE);
        } else {
            durationTextView.setVisibility(View.VISIBLE);
            durationTextView.setText(thugVideo.getDuration());
        }
    }

    @Override
    public int getItemCount() {
        return videosArray.size();
    }

}
