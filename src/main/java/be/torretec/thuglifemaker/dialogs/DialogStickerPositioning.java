/*
 * Shows a photo with one sticker on top and lets the user choose the sticker from a scrolling
 * strip, then drag, pinch-scale, mirror and rotate it. The sticker is drawn by an ImageView in
 * MATRIX scale mode, so its placement lives entirely in the shared `matrix` field. Touch, button
 * and selection handlers all update that matrix and push it into the current Sticker and onto the
 * view. onCreateDialog must run first: it picks the starting sticker, builds the views and the
 * strip. onLayoutChange later hands every sticker the photo's on-screen size, and onDismiss
 * reports the positioned sticker to the hosting activity.
 */
package be.torretec.thuglifemaker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.torretec.thuglifemaker.R;
import be.torretec.thuglifemaker.helper.Helper;
import be.torretec.thuglifemaker.models.Sticker;

import java.util.ArrayList;

/**
 * The hosting activity must implement OnStickerDialogClosed, because onAttach casts it
 * unconditionally.
 */
public class DialogStickerPositioning extends DialogFragment implements View.OnClickListener, View.OnLayoutChangeListener, View.OnTouchListener {

	private static final String TAG = "DialogSticker";

	/**
	 * A null bundle becomes an empty one, so getArguments() in onCreateDialog never returns null.
	 */
	public static DialogStickerPositioning newInstance(Bundle extras) {
		DialogStickerPositioning fragment = new DialogStickerPositioning();

		if (extras == null) {
			fragment.setArguments(new Bundle());
		} else {
			fragment.setArguments(extras);
		}

		return fragment;
	}

	private LinearLayout mirrorImgContainer;
	private ImageView rotateRightImageView;
	private ImageView rotateLeftImageView;

	private RelativeLayout doneCheckBtn;
	private ProgressBar imageLoader;
	private RelativeLayout infoBtn;
	private LinearLayout ll_stickers;
	private HorizontalScrollView hsv_stickers;
	private RelativeLayout dualScreenContainer;
	private ImageView thugMomentImageView;
	private ImageView stickerImageView;

	private TextView dialogTitle;

	private String thugMomentImgPath;
	private Bitmap thuglifeMomentBitmap;
	private int thuglifeMomentH;
	private int thuglifeMomentW;

	private ArrayList<Sticker> mStickersList;
	private Sticker.StickerType mCurrentStickerType;
	private Sticker mCurrentSticker;

	/**
	 * Implemented by the hosting activity, which receives the final sticker on dismiss, or the
	 * requested type when Helper has no stickers of that type.
	 */
	public interface OnStickerDialogClosed {
		void onStickerPositionedFinished(Sticker sticker);

		void onNoStickersFound(Sticker.StickerType stickerType);
	}

	private OnStickerDialogClosed mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder toolbarDialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_sticker_positioning, null);

		// Expected keys are thugMomentImgPath, thuglifeMomentW, thuglifeMomentH, stickerType and
		// optionally stickerResourceId; a missing int key reads as 0.
		thugMomentImgPath = getArguments().getString("thugMomentImgPath");
		thuglifeMomentW = getArguments().getInt("thuglifeMomentW");
		thuglifeMomentH = getArguments().getInt("thuglifeMomentH");

		mCurrentStickerType = (Sticker.StickerType) getArguments().getSerializable("stickerType");
		mStickersList = Helper.getStickersOfType(mCurrentStickerType);
		// mListener is already set here because onAttach runs before onCreateDialog. With an empty
		// list mCurrentSticker stays null, so the branch below shows a toast and dismisses.
		if (mStickersList.size() == 0) {
			mListener.onNoStickersFound(mCurrentStickerType);
		} else {
			int curStickerRes = getArguments().getInt("stickerResourceId");
			// A stickerResourceId of 0, which is also what a missing key gives, means no
			// preselection, so the first sticker of the type is used. An id not found in the list
			// falls back to the first sticker too.
			if (curStickerRes != 0) {
				mCurrentSticker = findStickerWithResourceId(curStickerRes);
				if (mCurrentSticker == null)
					mCurrentSticker = mStickersList.get(0);
			} else {
				mCurrentSticker = mStickersList.get(0);
			}
		}

		if (mCurrentSticker == null) {
			Toast.makeText(getActivity(), getResources().getString(R.string.sticker_type_not_available_yet), Toast.LENGTH_SHORT).show();
			dismiss();
		} else {

			doneCheckBtn = (RelativeLayout) view.findViewById(R.id.donePositioningBtn);
			doneCheckBtn.setOnClickListener(this);
			infoBtn = (RelativeLayout) view.findViewById(R.id.infoBtn);
			infoBtn.setOnClickListener(this);
			imageLoader = (ProgressBar) view.findViewById(R.id.imageLoader);
			imageLoader.setVisibility(View.VISIBLE);

			dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
			dialogTitle.setText(mCurrentSticker.getStickerTypeName(getActivity().getApplicationContext()));

			hsv_stickers = (HorizontalScrollView) view.findViewById(R.id.hsv_stickers);
			ll_stickers = (LinearLayout) view.findViewById(R.id.ll_stickers);

			dualScreenContainer = (RelativeLayout) view.findViewById(R.id.dualScreenContainer);
			dualScreenContainer.addOnLayoutChangeListener(this);

			thugMomentImageView = (ImageView) view.findViewById(R.id.thugMomentImageView);

			mirrorImgContainer = (LinearLayout) view.findViewById(R.id.mirrorImgContainer);
			mirrorImgContainer.setOnClickListener(this);

			rotateLeftImageView = (ImageView) view.findViewById(R.id.rotateLeftImageView);
			rotateLeftImageView.setOnClickListener(this);
			rotateRightImageView = (ImageView) view.findViewById(R.id.rotateRightImageView);
			rotateRightImageView.setOnClickListener(this);

			// The container is sized from the photo's pixel size and the device's width and
			// height.
			Helper.makeBestSize(dualScreenContainer, thuglifeMomentW, thuglifeMomentH,
					Helper.getDeviceWidth(getActivity()),
					Helper.getDeviceHeight(getActivity()));

			// With no path the spinner stays visible until onLayoutChange hides it.
			if (thugMomentImgPath != null) {
				thuglifeMomentBitmap = BitmapFactory.decodeFile(thugMomentImgPath);
				thugMomentImageView.setImageBitmap(thuglifeMomentBitmap);
				imageLoader.setVisibility(View.GONE);
			}

			// From here on, the sticker view's image matrix and the touch handler share this
			// field.
			matrix = mCurrentSticker.getMatrix();
			stickerImageView = new ImageView(getActivity());
			stickerImageView.setImageResource(mCurrentSticker.getResourceId());
			stickerImageView.setScaleType(ImageView.ScaleType.MATRIX);
			stickerImageView.setImageMatrix(matrix);
			// MATCH_PARENT makes the sticker view span the whole container, so touches anywhere on
			// it move the sticker.
			stickerImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			stickerImageView.setOnTouchListener(this);
			dualScreenContainer.addView(stickerImageView);

			createStickersList();
			// The scroll is posted so that it runs after the strip has been laid out and the child
			// has real getLeft and getWidth values. For example, a child at left 300 with width
			// 100 scrolls to x 250. Index 0 needs no scroll, and -1 means the sticker is not in
			// the list.
			final int indexOfSelected = mStickersList.indexOf(mCurrentSticker);
			if (indexOfSelected > 0) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						View c = ll_stickers.getChildAt(indexOfSelected);
						if (c != null) {
							hsv_stickers.smoothScrollTo(c.getLeft() - (c.getWidth() / 2), 0);
						}
					}
				});
			}

		}

		toolbarDialog.setView(view);
		Dialog dialog = toolbarDialog.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The latest matrix is written back into the sticker before it is reported, so the
		// listener gets the final placement. When no sticker was found, nothing is reported.
		if (mCurrentSticker != null) {
			if (matrix != null) {
				mCurrentSticker.setMatrix(matrix);
			}
			if (mListener != null)
				mListener.onStickerPositionedFinished(mCurrentSticker);
		}
	}

	/**
	 * Linear search that returns the first sticker with a matching resource id, or null when none
	 * matches.
	 */
	private Sticker findStickerWithResourceId(int currentStickerRes) {
		for (int i = 0; i < mStickersList.size(); i++) {
			if (mStickersList.get(i).getResourceId() == currentStickerRes)
				return mStickersList.get(i);
		}
		return null;
	}

	/**
	 * The strip is built only once, while ll_stickers is empty. Each row's tag holds its list
	 * index, and its click handler uses that index to look the sticker up again.
	 */
	private void createStickersList() {

		if (ll_stickers.getChildCount() == 0) {

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < mStickersList.size(); i++) {
				final Sticker st = mStickersList.get(i);
				View singleStickerItem = inflater.inflate(R.layout.sticker_single_item, null, false);
				singleStickerItem.setTag(i);
				singleStickerItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (int) v.getTag();
						setSelectedSticker(mStickersList.get(index), index);
					}
				});
				ImageView stickerThumbImageView = (ImageView) singleStickerItem.findViewById(R.id.stickerThumbImageView);
				stickerThumbImageView.setImageResource(st.getResourceId());
				ll_stickers.addView(singleStickerItem);

				// The matching row is highlighted right after it is added. At that point it is the
				// last child, so the lookup by index in setSelectedSticker finds it.
				if (st.equals(mCurrentSticker)) { //check if matches
					setSelectedSticker(mCurrentSticker, i);
				}

			}
		}
	}

	/**
	 * The new pick keeps the old one's mirror flag and the current matrix, so switching stickers
	 * keeps the placement.
	 */
	private void setSelectedSticker(Sticker sticker, int index) {

		unSelectAllStickers();

		// sets selected sticker as background
		int selectedStickerIndex = mStickersList.indexOf(sticker);
		if (selectedStickerIndex >= 0) {
			View selectedStickerBackgroundHolderView = ll_stickers.getChildAt(selectedStickerIndex);
			if (selectedStickerBackgroundHolderView != null) {
				selectedStickerBackgroundHolderView.setBackgroundResource(R.drawable.btn_selected_sticker);
			}
		}

		// mCurrentSticker must be non-null here, which onCreateDialog guarantees before the strip
		// is built.
		sticker.setIsMirrored(mCurrentSticker.isMirrored());
		mCurrentSticker = sticker;
		mCurrentSticker.setMatrix(matrix);
		stickerImageView.setImageResource(mCurrentSticker.getResourceId());

	}

	/**
	 * Resets every strip row to the unselected background before one row is highlighted.
	 */
	private void unSelectAllStickers() {
		// unselect previous backgrounds
		if (ll_stickers != null) {
			int count = ll_stickers.getChildCount();
			if (count > 0) {
				View unSelectedStickerBackgroundHolderView = null;
				for (int i = 0; i < count; i++) {
					unSelectedStickerBackgroundHolderView = ll_stickers.getChildAt(i);
					unSelectedStickerBackgroundHolderView.setBackgroundResource(R.drawable.btn_unselected_sticker);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OnStickerDialogClosed) activity;
	}

	/**
	 * Every click handled here comes from the views registered in onCreateDialog.
	 * donePositioningBtn dismisses, and onDismiss then reports the sticker.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.donePositioningBtn:
				dismiss();
				break;
		}

		if (id == R.id.infoBtn) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.info))
					.setMessage(getResources().getString(R.string.position_tip))
					.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}

		if (id == R.id.mirrorImgContainer) {
			// Mirroring is refused once the sticker is rotated, and the user is told to mirror
			// first. After mirroring, the sticker's own matrix becomes the shared matrix again.
			if (mCurrentSticker.isRotated()) {
				Toast.makeText(getActivity(), getString(R.string.mirror_first), Toast.LENGTH_SHORT).show();
			} else {
				mCurrentSticker.mirror();
				matrix = mCurrentSticker.getMatrix();
				updateView();
			}
		}

		if (id == R.id.rotateLeftImageView) {
			// rotateBy returns false when the step is not applied, leaving the view and buttons
			// untouched. Each press turns by 5 degrees, negative for left.
			if (mCurrentSticker.rotateBy(-5)) {
				matrix = mCurrentSticker.getMatrix();
				updateView();
				Log.v(TAG, mCurrentSticker.printValues());
				// At the limit only the pressed direction is greyed out. Otherwise both buttons
				// are re-enabled, so turning back from a limit restores the button that was
				// disabled.
				if (mCurrentSticker.rotationLimitReached()) {
					rotateLeftImageView.setEnabled(false);
					rotateLeftImageView.setAlpha(0.5f);
				} else {
					rotateLeftImageView.setEnabled(true);
					rotateLeftImageView.setAlpha(1.0f);
					rotateRightImageView.setEnabled(true);
					rotateRightImageView.setAlpha(1.0f);
				}
			}
		}

		if (id == R.id.rotateRightImageView) {
			if (mCurrentSticker.rotateBy(5)) {
				matrix = mCurrentSticker.getMatrix();
				updateView();
				Log.v(TAG, mCurrentSticker.printValues());
				if (mCurrentSticker.rotationLimitReached()) {
					rotateRightImageView.setEnabled(false);
					rotateRightImageView.setAlpha(0.5f);
				} else {
					rotateLeftImageView.setEnabled(true);
					rotateLeftImageView.setAlpha(1.0f);
					rotateRightImageView.setEnabled(true);
					rotateRightImageView.setAlpha(1.0f);
				}
			}
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only dualScreenContainer is registered for this callback. On every layout pass each
		// sticker in the list gets the photo view's current width and height, not just the
		// selected one.
		if (v.getId() == R.id.dualScreenContainer) {
			for (int i = 0; i < mStickersList.size(); i++) {
				mStickersList.get(i).setContainerSize(thugMomentImageView.getWidth(), thugMomentImageView.getHeight());
			}
		}
		updateView();
		// Hides the spinner for the case where no photo path was given and it was left visible.
		imageLoader.setVisibility(View.GONE);
	}


	// *****  touch
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; every move rebuilds matrix from it, so
	 * offsets never pile up.
	 */
	private Matrix savedMatrix = new Matrix();
	// we can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	// for move (drag)
	private PointF start = new PointF();
	// for zoom
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch started, used as the divisor for the scale ratio.
	 */
	private float oldDist = 1f;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView imageView = (ImageView) v;
		// ACTION_MASK strips the pointer index bits, so a second finger's down and up events match
		// the POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				lastEvent = null;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A pinch starts only when the fingers are more than 10 pixels apart. Closer pairs
				// leave the mode as DRAG, which also keeps the scale ratio away from a tiny
				// divisor.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				// The first two fingers' positions and their angle are recorded when the second
				// finger lands.
				lastEvent = new float[4];
				lastEvent[0] = event.getX(0);
				lastEvent[1] = event.getX(1);
				lastEvent[2] = event.getY(0);
				lastEvent[3] = event.getY(1);
				lastRotation = rotation(event);
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. A later move does nothing until a new
			// ACTION_DOWN or a new pinch starts.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				lastEvent = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// The drag offset is measured from the down point, not from the previous move.
					// For example, a down at (100,200) and a move to (130,180) translate the saved
					// matrix by (30,-20).
					matrix.set(savedMatrix);
					float dx = event.getX() - start.x;
					float dy = event.getY() - start.y;
					matrix.postTranslate(dx, dy); // store the translation
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The scale is the ratio to the starting spacing, applied around the
						// starting midpoint. Fingers that start 100 pixels apart and move to 150
						// give 1.5.
						float tScale = (newDist / oldDist);
						matrix.postScale(tScale, tScale, mid.x, mid.y);
						mCurrentSticker.setScaleChanged(true);
					}
				}
				break;
		}

		// Runs for every event, so the sticker always holds the matrix that is shown on screen.
		mCurrentSticker.setMatrix(matrix);
		Log.v(TAG, mCurrentSticker.printValues());
		imageView.setImageMatrix(mCurrentSticker.getMatrix());

		// Returning true claims the gesture, which is needed to receive the ACTION_MOVE and
		// ACTION_UP events that follow ACTION_DOWN.
		return true;
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance; fingers at (0,0) and (30,40) give 50.
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Average of the first two pointers' coordinates, written into the passed point to avoid
		// allocating one per event.
		point.set(x / 2, y / 2);
	}

	private float lastRotation = 0;
	private float newRot = 0;
	private float[] lastEvent = null;

	/**
	 * Calculate the degree to be rotated by.
	 *
	 * @return Degrees
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// atan2 gives the angle of the vector from pointer 1 to pointer 0, in -180 to 180 degrees.
		// For example, dx 10 and dy 10 gives 45.
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	private void updateView() {
		// Guards against calls before onCreateDialog has built the sticker view or picked a
		// sticker.
		if (stickerImageView != null && mCurrentSticker != null && mCurrentSticker.getMatrix() != null) {
			stickerImageView.setImageMatrix(mCurrentSticker.getMatrix());
		}
	}

}
