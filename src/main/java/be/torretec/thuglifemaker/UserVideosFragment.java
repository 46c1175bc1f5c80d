/*
 * Lists the user's saved videos in a RecyclerView and handles play, share and delete requests from
 * its rows. Once read access is granted, loading runs in three background steps. getVideosTask
 * fetches file names; startCreatingList turns them into ThugVideo items with placeholder data and
 * hands them to MyAdapter; startRetrievingMetaData fills in each thumbnail and duration and
 * refreshes that row. tVideosArray is the same list object the adapter shows, so onDeleteVideo
 * removes from it and notifies the adapter. An empty load, or deleting the last video, swaps the
 * list for the no-videos text.
 */
package be.torretec.thuglifemaker;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.ThugVideo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class UserVideosFragment extends Fragment implements MyAdapter.OnVideoTasksListener {


    private ArrayList<ThugVideo> tVideosArray;
    private RelativeLayout loadingVidsScreen;
    private ArrayList<String> userVideosNames;
    /**
     * Kept as a field so the anonymous AsyncTask can pass the fragment to MyAdapter, where this
     * would mean the task.
     */
    private Fragment mFragment = this;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View noVidsTextView;
    /**
     * Request code sent with the permission request, so the result can be matched to it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1000;

    public static UserVideosFragment newInstance() {
        return new UserVideosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_videos, container, false);
        loadingVidsScreen = (RelativeLayout) view.findViewById(R.id.loadingVidsScreen);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.videosListView);
        // Both the list and the empty text start hidden until the first load decides which one to
        // show.
        mRecyclerView.setVisibility(View.GONE);
        noVidsTextView = view.findViewById(R.id.noVidsTextView);
        noVidsTextView.setVisibility(View.GONE);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the granted and denied results are handled; granted starts loading at once.
        int getVideosPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (getVideosPermission == PackageManager.PERMISSION_GRANTED) {
            getVideosTask();
        } else if (getVideosPermission == PackageManager.PERMISSION_DENIED) {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);

            // When a rationale is due, the explanation is shown before the request; the list loads
            // once access is granted.
            if (shouldProvideRationale) {
                Helper.showReadPermissionExplanation(getActivity());
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }

    private void getVideosTask() {
        // Listing the names runs off the UI thread; onPostExecute then runs on the UI thread,
        // where views may be changed.
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                return Helper.getAllUserVideos();
            }

            @Override
            protected void onPostExecute(ArrayList<String> videoNames) {
                super.onPostExecute(videoNames);
                userVideosNames = videoNames;

                // With no files, the empty text replaces the list and no adapter is created.
                if (userVideosNames.size()==0) {
                    noVidsTextView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
                else {
                    startCreatingList();
                }
            }
        }.execute();
    }

    protected void startCreatingList() {
        noVidsTextView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        tVideosArray = new ArrayList<>();

        // The background loop fills tVideosArray and returns it, so finalList and tVideosArray are
        // the same list object.
        new AsyncTask<Void, Void, ArrayList<ThugVideo>>(){
            @Override
            protected ArrayList<ThugVideo> doInBackground(Void... voids) {
                for (int i = 0;i < userVideosNames.size(); i++) {
                    // Each full path is the videos folder path joined to the listed file name.
                    String vpath = Helper.getUserVideosPathV2() + userVideosNames.get(i);
                    File vFile = new File(vpath);
                    // The date is the file's last-modified time as day-month-year hour:minute.
                    // File.lastModified gives 0 for a missing file, which formats as the epoch in
                    // local time.
                    SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                    int videoNumber = i+1;
                    // Numbers follow the listing order before the sort: the third listed name
                    // becomes "Thug Life video 3", so after sorting the numbers need not match the
                    // row order.
                    String tname = "Thug Life video " + videoNumber;
                    String tdate = fmt.format(vFile.lastModified());
                    // Duration and thumbnail start as placeholders; startRetrievingMetaData fills
                    // them in after the list is shown.
                    String vdur = "unknown_dur";
                    Bitmap vthumb = null;
                    ThugVideo thugVideo = new ThugVideo(tname, tdate, vdur , vthumb , vpath);
                    tVideosArray.add(thugVideo);

                    // This is true only on the last pass. With three names, the list reaches size
                    // 3 after the third add, so the sort runs once, on the full list.
                    if(tVideosArray.size() == userVideosNames.size()) {
                        try {
                            Collections.sort(tVideosArray);
                        }catch(Exception ignored){
                            // keep the unsorted order if sorting fails
                        }
                        return tVideosArray;
                    }
                }
                return tVideosArray;
            }

            @Override
            protected void onPostExecute(final ArrayList<ThugVideo> finalList) {
                super.onPostExecute(finalList);
                // Creating the adapter here, on the UI thread, first shows the rows. Metadata
                // loading starts only afterwards, so each video already has a row to refresh.
                mAdapter = new MyAdapter(mFragment, finalList);
                mRecyclerView.setAdapter(mAdapter);
                startRetrievingMetaData();
            }

        }.execute();
    }

    private void startRetrievingMetaData() {
        // The loop reads a copy made here on the UI thread, so a delete meanwhile can't shift it
        final ArrayList<ThugVideo> videos = new ArrayList<>(tVideosArray);
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                for(int i = 0 ; i < videos.size(); i++) {
                    final ThugVideo vTmp = videos.get(i);
                    // A new retriever is made for each video and released in finally, whether or
                    // not reading succeeds.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String durationStr = null;
                    Bitmap vbmp = null;
                    try {
                        // If setDataSource throws, vbmp and durationStr stay null, so the row
                        // keeps no thumbnail and an unknown duration.
                        retriever.setDataSource(vTmp.getAbsolutePath());
                        vbmp = retriever.getFrameAtTime();
                        vbmp = Helper.getResizedBitmapForThumbnail(vbmp, 300);
                        durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (IOException ignored) {
                            // release declares IOException from API 29 on
                        }
                    }

                    // A null duration keeps the "unknown_dur" marker, which MyAdapter hides.
                    String durationSecondsStr = "unknown_dur";
                    if(durationStr != null && !durationStr.equals("unknown_dur")){
                        //in milliseconds so we transform it in seconds
                        durationSecondsStr = Helper.milliSecondsToSeconds(Integer.parseInt(durationStr));
                    }
                    // These items are the ones held in tVideosArray and the adapter's list, so the
                    // setters change what the row shows on its next bind.
                    vTmp.setDuration(durationSecondsStr);
                    vTmp.setThumbnail(vbmp);

                    // A detached fragment has no activity to post to, so the loop stops and the
                    // remaining videos keep their placeholders.
                    if (getActivity() == null) {
                        return false;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adapter updates must run on the UI thread, at the video's row now;
                            // a video deleted meanwhile has none.
                            int row = tVideosArray.indexOf(vTmp);
                            if (row >= 0) {
                                mAdapter.notifyItemChanged(row);
                            }
                        }
                    });
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                super.onPostExecute(bool);
            }
        }.execute();
    }

    @Override
    public void onDeleteVideo(final int pos) {
        // The video is fetched before the dialog opens, and on confirm it is removed from the list
        // as an object rather than by index.
        final ThugVideo selectedVid = tVideosArray.get(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.delete_video_confirm_title));
        builder.setMessage(getResources().getString(R.string.delete_video_confirm_msg));
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.confirm_pos),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // selectedVid.deleteVideo is called first. The item then leaves the shared
                    // list, and notifyItemRemoved makes the adapter drop the row at pos.
                    selectedVid.deleteVideo();
                    tVideosArray.remove(selectedVid);
                    mAdapter.notifyItemRemoved(pos);
                    dialog.dismiss();

                    // Removing the last video switches to the empty text, just as an empty load
                    // does.
                    if(tVideosArray.size()==0){
                        noVidsTextView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    }
                }
            }
        );
        builder.setNegativeButton(getResources().getString(R.string.confirm_neg),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPlayVideo(ThugVideo video) {
        if (video != null) {
            // Play and share both pass the activity and the video's absolute path to Helper; a
            // null video does nothing.
            Helper.playVideo(getActivity(), video.getAbsolutePath());
        }
    }

    @Override
    public void onShareVideo(ThugVideo video) {
        if (video != null) {
            Helper.shareVideo(getActivity(), video.getAbsolutePath());
        }
    }

}
