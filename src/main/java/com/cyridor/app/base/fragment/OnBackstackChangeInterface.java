package com.cyridor.app.base.fragment;

/**
 * A fragment told by CyriDorBase when another fragment is pushed above it on the back stack and
 * when it is on top again.
 */
public interface OnBackstackChangeInterface {
	void onBackstackPause();

	void onBackstackResume();
}
