/*
 * Gathers UI helpers tied to the activity last passed to registerTopActivity: a back-button
 * interception chain, progress dialogs keyed by tag with an animated row of dots, toasts and one
 * shared image-loader option set. Dialogs and toasts use mTopActivity, so an activity must be
 * registered before showing anything. Each showProgressDialog needs a matching hideProgressDialog
 * with the same tag, since that is what stops the dialog's self-rescheduling animation.
 */
package com.cyridor.app.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyridor.app.R;
import com.cyridor.app.components.fontmaterial.TextMaterial;

import java.util.ArrayList;
import java.util.HashMap;

public class InterfaceManager {

	private ArrayList<BackButtonCatcher> mCatchers = new ArrayList<InterfaceManager.BackButtonCatcher>();
	/**
	 * Built on first request and then reused for every caller.
	 */
	private DisplayImageOptions sDisplayImageOptions = null;
	private Activity mTopActivity;
	private final String mAnimationString = "...";
	
	/**
	 * One per shown progress dialog, kept in mAlertDialogs under its tag; animationStep is how
	 * many characters of mAnimationString are appended to the message.
	 */
	public class AlertDialogWrapper {
		public String message;
		public AlertDialog dialog;
		public TextView infoTextView;
		public Runnable animationRunnable;
		public int animationStep;
		
		// For material UI, now using material fonts.
		public TextMaterial infoTextMaterial;
	}
	
	private HashMap <String, AlertDialogWrapper> mAlertDialogs = new HashMap<String, AlertDialogWrapper>();
	/**
	 * Bound to the Looper of the thread that constructs this manager; animation ticks and toasts
	 * run there.
	 */
	private Handler mRunnableHandler = new Handler();
	
	public interface BackButtonCatcher {
		public boolean onCatchBackButton();
	}
	
	public InterfaceManager() {
		
	}
	
	
	/**
	 * Catchers are asked newest first and the first returning true consumes the press; an
	 * exception from a catcher is logged and the press is reported as not caught.
	 */
	public boolean catchesBackButton() {
		try {
			for(BackButtonCatcher catcher : mCatchers) {
				if(catcher.onCatchBackButton()) {
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public DisplayImageOptions getDisplayImageOptions() {
		
		if(sDisplayImageOptions == null) {
			sDisplayImageOptions = new DisplayImageOptions.Builder()
	        .delayBeforeLoading(0)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
			.build();
		}
		
		return sDisplayImageOptions;
	}
	
	public boolean hasTopActivity() {
		// False when no activity is registered or it is finishing, so dialogs are neither shown on
		// nor dismissed from a closing window.
		return mTopActivity!=null && !mTopActivity.isFinishing();
	}

	public void hideProgressDialog(String tag) {
		
		AlertDialogWrapper currentDialog = mAlertDialogs.get(tag);
		
		if(currentDialog!=null) {
			if(hasTopActivity() && currentDialog.dialog!=null) {
				currentDialog.dialog.dismiss();
			}
			
			// Removing the callback stops the animation, which otherwise reposts itself every 500
			// ms; the wrapper is dropped even if the dialog could not be dismissed.
			if(currentDialog.animationRunnable!=null) {
				mRunnableHandler.removeCallbacks(currentDialog.animationRunnable);
			}
			
			
			mAlertDialogs.remove(tag);
		}
		
		
	}
	
	public void registerBackButtonCatcher(BackButtonCatcher catcher) {
		// Inserted at the front, so a later registration gets the press before earlier ones.
		if(!mCatchers.contains(catcher))
			mCatchers.add(0, catcher);
	}
	
	public void registerTopActivity(Activity activity) {
		mTopActivity = activity;
	}
	
	public void showProgressDialog(String tag, String message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
		showProgressDialog(tag, message, cancelable, onCancelListener, null);
	}

	public void showToast(String text) {
		
		// Posted through mRunnableHandler so it can be called from other threads; the toast uses
		// the top activity as context.
		mRunnableHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mTopActivity, text, Toast.LENGTH_LONG).show();
			}
			
		});

	}

	public void unregisterBackButtonCatcher(BackButtonCatcher catcher) {
		mCatchers.remove(catcher);
	}
	
	public void showProgressDialog(String tag, String message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener, String materialTxt) {
		
		AlertDialogWrapper currentDialog = mAlertDialogs.get(tag);
		
		// Reusing a tag dismisses the old dialog and stops its animation before the new one is
		// built.
		if(currentDialog!=null) {
			hideProgressDialog(tag);
		}
		
		// With no live top activity nothing is shown or stored, and a later hideProgressDialog for
		// this tag does nothing.
		if(hasTopActivity()) {
			
			View v;
			TextMaterial txtMat = null;
			
			
			// for materials
			if(materialTxt != null) {

				v = mTopActivity.getLayoutInflater().inflate(R.layout.alert_dialog_progress_material, null);
				
				txtMat = (TextMaterial) v.findViewById(R.id.alert_dialog_progress_text_material_info);
				txtMat.setText(materialTxt);
			}
			else {
				v = mTopActivity.getLayoutInflater().inflate(R.layout.alert_dialog_progress_text, null);
			}
			
			
			
			
			
			// Both layouts must hold this view, since the animation writes to it whichever layout
			// was inflated.
			TextView infoText = (TextView) v.findViewById(R.id.alert_dialog_progress_text_view_info);
			
			// set the text view to whatever is passed in.
			
			infoText.setText(message);
			
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mTopActivity).setCancelable(cancelable);
			dialogBuilder.setOnCancelListener(onCancelListener);
			dialogBuilder.setView(v);
			
			AlertDialog newDialog = dialogBuilder.create();
			newDialog.show();
			
			final AlertDialogWrapper finalCurrentDialog = new AlertDialogWrapper();
			finalCurrentDialog.message = message;
			finalCurrentDialog.dialog = newDialog;
			finalCurrentDialog.infoTextView = infoText;
			finalCurrentDialog.infoTextMaterial = txtMat;
			finalCurrentDialog.animationRunnable = new Runnable() {

				@Override
				public void run() {
					// With message "Loading", steps 0 to 3 show "Loading", "Loading.", "Loading.."
					// and "Loading...", then (3+1)%4 wraps back to 0.
					finalCurrentDialog.infoTextView.setText(finalCurrentDialog.message+mAnimationString.substring(0, finalCurrentDialog.animationStep));
					finalCurrentDialog.animationStep = (finalCurrentDialog.animationStep+1)%(mAnimationString.length()+1);
					mRunnableHandler.postDelayed(finalCurrentDialog.animationRunnable, 500);
				}
				
			}; 
			
			// First tick after 500 ms; until then the plain message is shown.
			mRunnableHandler.postDelayed(finalCurrentDialog.animationRunnable, 500);
			
			mAlertDialogs.put(tag, finalCurrentDialog);
		}
	}	
	
}
