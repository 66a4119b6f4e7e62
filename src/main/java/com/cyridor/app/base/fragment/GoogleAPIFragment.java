/*
 * Base for fragments that must sit inside a GoogleAPIActionBarActivity: attaching registers the
 * fragment as that activity's event listener, and detaching unregisters it and clears the
 * reference, so getGoogleAPIActionBarActivity returns null outside the attach-to-detach span.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyridor.app.base.activity.GoogleAPIActionBarActivity;

public abstract class GoogleAPIFragment extends Fragment implements GoogleAPIActionBarActivity.GoogleAPIEventListener {

	private GoogleAPIActionBarActivity mActivity;

	public GoogleAPIActionBarActivity getGoogleAPIActionBarActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		// Attaching to any other activity throws before the reference is stored or the listener
		// added.
		if ( ! (activity instanceof GoogleAPIActionBarActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a GoogleAPIActionBarActivity.");
		}
		mActivity = (GoogleAPIActionBarActivity) activity;
		mActivity.addListener(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity.removeListener(this);
		mActivity = null;
		super.onDetach();
	}



}
