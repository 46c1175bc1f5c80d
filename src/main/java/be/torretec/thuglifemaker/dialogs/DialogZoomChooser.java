/*
 * Lets the user pan and zoom a frame image in a TouchImageView and pick a zoom duration from 0 to
 * 100 on a seek bar. Starting values come from the argument bundle. The image starts fully
 * transparent, and once it is laid out any saved zoom is reapplied and the image fades in. On
 * dismiss the current zoom, scroll position and duration are written back into that same bundle
 * and handed to the hosting activity through ZoomOptionsListener.
 */
package be.torretec.thuglifemaker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.helper.TouchImageView;

public class DialogZoomChooser extends DialogFragment implements View.OnClickListener, View.OnLayoutChangeListener {

	private static final String TAG = "DialogZoomChooser";

	/**
	 * A null bundle becomes an empty one, so the containsKey checks in onCreateDialog always have
	 * a bundle to query.
	 */
	public static DialogZoomChooser newInstance(Bundle extras) {
		DialogZoomChooser fragment = new DialogZoomChooser();

		if (extras == null) {
			fragment.setArguments(new Bundle());
		} else {
			fragment.setArguments(extras);
		}

		return fragment;
	}

	/**
	 * This is the fragment's own argument bundle, so results are added alongside whatever keys the
	 * caller passed.
	 */
	private Bundle zoomOptionsBundle;

	private RelativeLayout doneZoomingBtn;
	private TouchImageView frameTouchImageView;
	private RelativeLayout dualScreenContainer;
	private ProgressBar imageLoader;

	private SeekBar zoomDurationSeekBar;
	private int originalFrameH;
	private int originalFrameW;
	private Bitmap originalFrameBitmap;
	/**
	 * Set once the saved zoom has been scheduled, so it is applied on the first real layout only.
	 */
	private boolean appliedZoomOptions = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		zoomOptionsBundle = getArguments();
		AlertDialog.Builder toolbarDialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_zoom_chooser, null);

		doneZoomingBtn = (RelativeLayout) view.findViewById(R.id.doneZoomingBtn);
		doneZoomingBtn.setOnClickListener(this);
		imageLoader = (ProgressBar) view.findViewById(R.id.imageLoader);
		imageLoader.setVisibility(View.GONE);

		zoomDurationSeekBar = (SeekBar) view.findViewById(R.id.zoomDurationSeekBar);
		zoomDurationSeekBar.setMax(100);

		dualScreenContainer = (RelativeLayout) view.findViewById(R.id.dualScreenContainer);
		frameTouchImageView = (TouchImageView) view.findViewById(R.id.zoomedFrame);
		frameTouchImageView.addOnLayoutChangeListener(this);
		frameTouchImageView.setVisibility(View.VISIBLE);
		// Kept invisible so the unzoomed image is not shown before the saved zoom is applied in
		// onLayoutChange.
		frameTouchImageView.setAlpha(0f);
		frameTouchImageView.setMaxZoom(5f);


		// Without img_path the frame width and height stay 0, and those zeros are what
		// onLayoutChange passes on to Helper.makeBestSize.
		if (zoomOptionsBundle.containsKey("img_path")) {
			imageLoader.setVisibility(View.VISIBLE);
			originalFrameBitmap = BitmapFactory.decodeFile(zoomOptionsBundle.getString("img_path"));
			frameTouchImageView.setImageBitmap(originalFrameBitmap);

			originalFrameW = originalFrameBitmap.getWidth();
			originalFrameH = originalFrameBitmap.getHeight();

			Helper.makeBestSize(dualScreenContainer, originalFrameW, originalFrameH,
					Helper.getDeviceWidth(getActivity()),
					Helper.getDeviceHeight(getActivity()));
		}

		if (zoomOptionsBundle.containsKey("duration")) {
			int duration = zoomOptionsBundle.getInt("duration");
			zoomDurationSeekBar.setProgress(duration);
		}

		toolbarDialog.setView(view);
		Dialog dialog = toolbarDialog.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}


	private ZoomOptionsListener mListener;

	/**
	 * Implemented by the hosting activity; onAttach casts it unconditionally.
	 */
	public interface ZoomOptionsListener {
		void onZoomOptionsChanged(Bundle extras);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (ZoomOptionsListener) activity;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.doneZoomingBtn) {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// These are the same values that onLayoutChange feeds back into setZoom the next time this
		// dialog opens with this bundle.
		float zoom = frameTouchImageView.getCurrentZoom();
		PointF position = frameTouchImageView.getScrollPosition();


		zoomOptionsBundle.putFloat("zoom_val", zoom);
		zoomOptionsBundle.putFloat("zoom_x", position.x);
		zoomOptionsBundle.putFloat("zoom_y", position.y);
		zoomOptionsBundle.putInt("duration", zoomDurationSeekBar.getProgress());

		mListener.onZoomOptionsChanged(zoomOptionsBundle);
	}


	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

		Log.v(TAG, "onLayoutChange: l:" + left + " - t:" + top + " - r:" + right + " - b:" + bottom);

		// All-zero bounds mean the view has not been given a size yet, so nothing is sized or
		// applied.
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			return;
		}

		// The container is resized from the frame's pixel size and the device's size on every real
		// layout pass.
		Helper.makeBestSize(dualScreenContainer, originalFrameW, originalFrameH,
				Helper.getDeviceWidth(getActivity()),
				Helper.getDeviceHeight(getActivity()));

		if (zoomOptionsBundle.containsKey("zoom_x") && zoomOptionsBundle.containsKey("zoom_y") && zoomOptionsBundle.containsKey("zoom_val")) {

			// Saved zoom is applied only once; later layout changes must not undo what the user
			// adjusted afterwards, so the flag is set as soon as the one apply is posted.
			if (!appliedZoomOptions) {
				appliedZoomOptions = true;
				final float x = zoomOptionsBundle.getFloat("zoom_x");
				final float y = zoomOptionsBundle.getFloat("zoom_y");
				final float zoomVal = zoomOptionsBundle.getFloat("zoom_val");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// resetZoom runs first so setZoom starts from the default state rather
						// than stacking on the current zoom.
						frameTouchImageView.resetZoom();
						frameTouchImageView.setZoom(zoomVal, x, y, ImageView.ScaleType.MATRIX);
						frameTouchImageView.animate().alpha(1f).setDuration(250l);
						imageLoader.setVisibility(View.GONE);
					}
				}, 1000l);
			}
		} else {
			imageLoader.setVisibility(View.GONE);
			frameTouchImageView.animate().alpha(1f).setDuration(250l);
		}
	}
}
