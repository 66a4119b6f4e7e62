/*
 * Maps masked network error codes to two reactions: toast messages built once in the constructor
 * and shown with throttling, and callbacks to subscribed listeners. displayError shows toasts for
 * login, permission and reply or transfer failures, and notifies listeners only for missing
 * activation. onError only notifies listeners, passing each recognised flag in a separate call.
 */
package com.cyridor.web;

import android.content.Context;
import android.widget.Toast;

import com.cyridor.devicetracker.datatypes.Result;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultNetErrorManager implements NetErrorHandler {

	public interface ResourceProxy
	{
		static enum StringId
		{
			nologin,
			nopermission,
			networkerror
		}

		String getString( StringId pId);
	}

	public interface NetErrorListener
	{
		void onNetErrorEvent( int pMask);
		void onNetTransferErrorEvent();
	}


	Context                        mContext;
	ArrayList<NetErrorListener>    mListeners = new ArrayList<>();
	HashMap<Integer, ToastWrapper> mToasts    = new HashMap<>();

	/**
	 * Keeps a prebuilt toast so it can be shown again. stamp shows it only if more than 15000 ms
	 * have passed since the last show, so repeated errors within 15 seconds give one toast;
	 * because mLastShown starts at 0, the first call shows it.
	 */
	private class ToastWrapper
	{
		Toast mToast     = null;
		long  mLastShown = 0;

		public ToastWrapper(Toast mToast)
		{
			this.mToast = mToast;
		}

		public void stamp( long pCurrentTime)
		{
			if( pCurrentTime - mLastShown > 15000) {
				mToast.show();
				mLastShown = pCurrentTime;
			}
		}
	}

	public DefaultNetErrorManager( Context pContext, ResourceProxy pResources)
	{
		mContext = pContext;
		// not logged in
		mToasts.put( Result.NOLOGIN, new ToastWrapper( Toast.makeText( mContext, pResources.getString( ResourceProxy.StringId.nologin), Toast.LENGTH_SHORT)));
		// access denied
		mToasts.put( Result.NOPERMISSION, new ToastWrapper( Toast.makeText( mContext, pResources.getString( ResourceProxy.StringId.nopermission), Toast.LENGTH_SHORT)));
		// network error
		mToasts.put( Result.TRANSFERERROR, new ToastWrapper( Toast.makeText( mContext, pResources.getString( ResourceProxy.StringId.networkerror), Toast.LENGTH_SHORT)));
		// cannot parse server response
		mToasts.put( Result.MALFORMEDREPLY, new ToastWrapper( Toast.makeText( mContext, "malformed reply", Toast.LENGTH_SHORT)));
	}

	private void notifyEvent( final int pErrorMask)
	{
		for( NetErrorListener l : mListeners)
		{
			l.onNetErrorEvent( pErrorMask);
		}
	}

	/**
	 * Looks up the toast by the masked value; a value with no registered wrapper shows nothing.
	 */
	private void showToast( int pErrorMask)
	{
		ToastWrapper lToastWrapper = mToasts.get( pErrorMask);
		if( lToastWrapper != null) {
			lToastWrapper.stamp( System.currentTimeMillis());
		}
	}

	@Override
	public void displayError( int pFullErrorMask)
	{
		// Bits outside Result.MASK are dropped before any flag is tested.
		int pErrorMask = pFullErrorMask & Result.MASK;
		if( Result.isSet( pErrorMask, Result.NOLOGIN))
		{
			showToast( pErrorMask & Result.NOLOGIN);
		}
		if( Result.isSet( pErrorMask, Result.NOACTIVATION))
		{
			notifyEvent( Result.NOACTIVATION);
		}
		if( Result.isSet( pErrorMask, Result.NOPERMISSION))
		{
			showToast( pErrorMask & Result.NOPERMISSION);
		}

		// A malformed reply suppresses the transfer-error toast, so at most one of those two is
		// shown per call.
		if( Result.isSet( pErrorMask, Result.MALFORMEDREPLY))
		{
			showToast( pErrorMask & Result.MALFORMEDREPLY);
		}
		else if ( Result.isSet( pErrorMask, Result.TRANSFERERROR))
		{
			showToast( pErrorMask & Result.TRANSFERERROR);
		}
	}

	@Override
	public void onError( int pFullErrorMask) {
		final int pErrorMask = pFullErrorMask & Result.MASK;
		if( Result.isSet( pErrorMask, Result.NOLOGIN))
		{
			notifyEvent( Result.NOLOGIN);
		}
		if( Result.isSet( pErrorMask, Result.NOACTIVATION))
		{
			notifyEvent( Result.NOACTIVATION);
		}
		if( Result.isSet( pErrorMask, Result.NOPERMISSION))
		{
			notifyEvent( Result.NOPERMISSION);
		}
	}

	/**
	 * Duplicates are ignored, so each listener is called once per event.
	 */
	public void subscribe( NetErrorListener pListener) {
		if( ! mListeners.contains( pListener))
		{
			mListeners.add( pListener);
		}
	}

	public void unsubscribe( NetErrorListener pListener) {
		mListeners.remove(pListener);
	}


}
