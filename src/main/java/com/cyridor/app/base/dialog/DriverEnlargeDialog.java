/*
 * Shows a driver's avatar enlarged in a titleless dialog over a fully transparent background,
 * fading the picture in once it has loaded. newInstance stores the avatar hash in the arguments,
 * and onCreateView reads it back and calls refresh, which builds the image URL and hands it to
 * Universal Image Loader. The loader's listener either reveals the image or closes the dialog when
 * loading fails or is cancelled. Tapping the background also closes it.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.fragment.widget.CircularImageView;

public class DriverEnlargeDialog extends DialogFragment {

	private CircularImageView mDriverImage;

	private String mAvatarHash;

	/**
	 * The hash goes into the fragment arguments so it survives the fragment being recreated;
	 * onCreateView reads it back under the same "avatar" key.
	 */
	public static DriverEnlargeDialog newInstance(String avatarHash) {
		DriverEnlargeDialog mDialog = new DriverEnlargeDialog();
		Bundle args = new Bundle();
		args.putString("avatar", avatarHash);
		mDialog.setArguments(args);
		return mDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog mDialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to run here, before the dialog's content view is set, or the window
		// rejects it.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		// A black drawable with alpha 0 is fully transparent, so only the layout's own views show
		// around the picture.
		ColorDrawable d = new ColorDrawable(Color.BLACK);
		d.setAlpha(0);
		mDialog.getWindow().setBackgroundDrawable(d);
		return mDialog;
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup parent, Bundle mBundle) {
		View mRootView = mInflater.inflate(R.layout.dialog_driver_enlarge, null);

		mAvatarHash = getArguments().getString("avatar");
		mDriverImage = (CircularImageView) mRootView.findViewById(R.id.dialog_driver_enlarge_image);
		// Stays invisible until onLoadingComplete fires. With a null or empty hash, refresh does
		// nothing and the image never appears.
		mDriverImage.setVisibility(View.INVISIBLE);

		mRootView.findViewById(R.id.dialog_driver_enlarge_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		refresh();
		return mRootView;
	}

	public void refresh() {
		if (mAvatarHash != null && mAvatarHash.length() > 0) {
			// Memory caching lets reopening the same avatar skip the download.
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().delayBeforeLoading(0).cacheInMemory(true).build();
			String avatarUrl = CyriDorAppSettings.driverAvatarBaseURL + mAvatarHash;
			ImageLoader.getInstance().displayImage(avatarUrl, mDriverImage, displayImageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					dismiss();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The reveal waits 100 ms. It then sets alpha to 0 and animates to alpha 1 and
					// translationY 0 over 500 ms, decelerating.
					mDriverImage.postDelayed(new Runnable() {
						@Override
						public void run() {
							mDriverImage.setVisibility(View.VISIBLE);
							ViewCompat.setAlpha(mDriverImage, 0);
							ViewCompat.animate(mDriverImage).translationY(0).alpha(1).setDuration(500).setInterpolator(new DecelerateInterpolator()).start();
						}
					}, 100);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					dismiss();
				}
			});
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Skips showing when a fragment with this tag is already attached, so a double tap does
		// not stack two dialogs.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}
}
