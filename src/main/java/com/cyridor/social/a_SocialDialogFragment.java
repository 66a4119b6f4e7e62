package com.cyridor.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyridor.social.event.SocialEventListener;

/**
 * A support DialogFragment that receives social events: it forwards each lifecycle callback to Social
 * after the framework call, passing itself as the listener, as SocialActivity does.
 */
public abstract class a_SocialDialogFragment extends DialogFragment implements
		SocialEventListener {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Social.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Social.onCreate(this, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Social.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Social.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Social.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Social.onSaveInstanceState(this, outState);
	}
}
