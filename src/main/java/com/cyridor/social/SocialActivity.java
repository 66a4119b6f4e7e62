/*
 * Base activity that forwards each of its lifecycle callbacks and activity results to Social,
 * passing itself as the SocialEventListener, so every registered handler can track it. Subclasses
 * implement the listener method and must call super in any override so the forwarding still
 * happens.
 */
package com.cyridor.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyridor.social.event.SocialEventListener;

public abstract class SocialActivity extends Activity implements
		SocialEventListener {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Social.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Social.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Social.onDestroy(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Social.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Social.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Social.onSaveInstanceState(this, outState);
	}
}
