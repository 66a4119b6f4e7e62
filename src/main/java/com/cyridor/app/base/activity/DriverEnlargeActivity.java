/*
 * Shows a driver's avatar at full size. The "avatar" extra is appended to
 * CyriDorAppSettings.driverAvatarBaseURL, and the result is loaded through Universal Image Loader
 * into the image view. The surrounding container is made visible only when loading completes. A
 * tap anywhere on the root layout closes the activity. If the avatar extra is missing or empty,
 * the activity finishes before any layout is set.
 */
package com.cyridor.app.base.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppSettings;

public class DriverEnlargeActivity extends Activity{
	
	private ImageView mDriverImageView;
	private LinearLayout mRootView;
	private LinearLayout mDriverFullImageView;
	private String mAvatarHash;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String avatarHash = extras.getString("avatar");
			this.mAvatarHash = avatarHash;			
		}
		
		// On this path no layout is set and the view fields stay null, which is why refresh is
		// only called from the else branch.
		if (this.mAvatarHash == null || this.mAvatarHash.length() == 0) {
			finish();
			
		} else {
		
			setContentView(R.layout.activity_driver_enlarge);
			
			mRootView = (LinearLayout)findViewById(R.id.root_linear_layout);
			mDriverFullImageView = (LinearLayout)findViewById(R.id.vinfo_driver_image_full);
			mDriverImageView = (ImageView)findViewById(R.id.vinfo_driver_image);
			
			mRootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DriverEnlargeActivity.this.finish();
				}
			});
			
			refresh();
			
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
    }

    @Override
    protected void onResume() {
		super.onResume();
    }
    
    /**
     * Can be called again: each call rebuilds the URL from the current hash and asks the loader to
     * display it. The hash check makes it do nothing when no avatar was given.
     */
    public void refresh() {
		if (mAvatarHash != null && mAvatarHash.length() > 0) {
			String driver_path = CyriDorAppSettings.driverAvatarBaseURL + mAvatarHash;
			
			// No delay before loading, plus in-memory caching, so showing the same URL again can
			// be served from memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
									.delayBeforeLoading(0)
									.cacheInMemory(true)
									.build();
			
			ImageLoader.getInstance().displayImage(driver_path, mDriverImageView, options, new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {
										}
										
										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										}
										
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											// Only a completed load reveals the container. The
											// failure and cancel callbacks do nothing, so a failed
											// load leaves the container as the layout set it.
											mDriverFullImageView.setVisibility(View.VISIBLE);
										}
										
										@Override
										public void onLoadingCancelled(String imageUri, View view) {
										}
									});
		}
	}
}
