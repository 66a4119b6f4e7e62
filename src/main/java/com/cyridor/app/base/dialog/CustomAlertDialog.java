/*
 * Base class for dialogs built on a support AlertDialog from a layout resource. Subclasses supply
 * four hooks. fetchViews gets the inflated root before the dialog is shown. init runs once the
 * dialog is on screen. onDismiss and onCancel run when it closes. mShowing blocks a second
 * showDialog until the current dialog is dismissed or cancelled. cancel, dismiss and getDialog
 * work on the dialog that showDialog creates, so they need showDialog to run first.
 */
package com.cyridor.app.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.cyridor.app.base.CyriDorAppBase;

public abstract class CustomAlertDialog {

	protected CyriDorAppBase mApp;
	private AlertDialog mDialog;
	private FragmentActivity mParentActivity;
	private int mDialogLayout;
	
	/**
	 * True from showDialog until the dismiss or cancel listener resets it.
	 */
	private boolean mShowing = false;
	
	public CustomAlertDialog(CyriDorAppBase app, FragmentActivity parentActivity, int dialogLayout) {
		mApp = app;
		mParentActivity = parentActivity;
		mDialogLayout = dialogLayout;
	}

	protected abstract void init();
	protected abstract void fetchViews(View root);
	protected abstract void onDismiss();
	protected abstract void onCancel();
	
	
	public void cancel() {
		mDialog.cancel();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
	
	public FragmentActivity getActivity() {
		return mParentActivity;
	}
	
	public Context getContext() {
		return mParentActivity;
	}
	
	public AlertDialog getDialog() {
		return mDialog;
	}
	
	
	/**
	 * Steps run in this order: inflate, build, attach listeners, fetchViews, then show. Views are
	 * therefore already fetched when init runs from the show listener.
	 */
	public void showDialog() {
		
		if (mShowing) {
			return;
		}
		
		mShowing = true;
		
		LayoutInflater inflater = mParentActivity.getLayoutInflater();
		View view = inflater.inflate(mDialogLayout, null);
		
		mDialog = new AlertDialog.Builder(mParentActivity)
								.setCancelable(true)
								.setView(view)
								.create();
		
		// Cancelling a platform dialog also dismisses it, so a cancel runs onCancel and then
		// onDismiss as well.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mShowing = false;
				CustomAlertDialog.this.onDismiss();
			}
		});

		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mShowing = false;
				CustomAlertDialog.this.onCancel();
			}
		});
		
		fetchViews(view);

		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				init();
			}
		});
		
		mDialog.show();
		
	}
}
