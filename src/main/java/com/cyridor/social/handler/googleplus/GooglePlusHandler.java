/*
 * Describes one social network for the shared SocialNetwork framework. It supplies display values
 * (a glyph string, parsed colors and a name resource), keeps the post list given to it, and tracks
 * the listeners that are active. Listeners are added in onCreate and dropped in onDestroy, so
 * callers should pair those two calls for each listener. The login, posting and session methods
 * return false or do nothing, and the lifecycle and activity-result hooks have empty bodies.
 */
package com.cyridor.social.handler.googleplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.cyridor.social.R;
import com.cyridor.social.event.SocialEventListener;
import com.cyridor.social.handler.SocialNetwork;
import com.cyridor.social.post.SocialPost;

import java.util.ArrayList;
import java.util.List;

/**
* The Google Plus social network module.
*/
public class GooglePlusHandler extends SocialNetwork{

	public static String TAG = GooglePlusHandler.class.getSimpleName();
	/**
	 * Holds the list that setSocialPosts last stored, by reference. It is null until that call.
	 */
	private List<SocialPost> mSocialPosts;

	/**
	 * These are hex strings in #rrggbb form. Color.parseColor turns each into an opaque ARGB int
	 * and throws IllegalArgumentException on a malformed string.
	 */
	private static final String backgroundColor = "#f5f8fa";
	private static final String headerColor = "#ffffff";
	private static final String headerBackgroundColor = "#d44032";
	
	/** The listeners using this handler. */
	private ArrayList<SocialEventListener> mListeners = new ArrayList<SocialEventListener>();
	
	@Override
	public String getFontAwesomeString() {
		// Wraps one fixed code point in a one-character String.
		char fontAwesomeCode = '\uf0d5';
		return Character.toString(fontAwesomeCode);
	}
	
	public int getHeaderColor(){
		return Color.parseColor(headerColor);
	}
	public int getHeaderBackgroundColor(){
		return Color.parseColor(headerBackgroundColor);
	}
	
	@Override
	public int getBackgroundColor() {
		return Color.parseColor(backgroundColor);
	}
	
	@Override
	public int getNameResId() {
		return R.string.social_google_plus;
	}

	@Override
	public List<SocialPost> getSocialPosts() {
		return mSocialPosts;
	}

	@Override
	public void onCreate(SocialEventListener listener, Bundle savedState) {
		if(listener == null) return;
		// The contains check keeps each listener at most once, so a repeated onCreate for the same
		// listener adds no duplicate.
		if(mListeners.contains(listener) == false) {
			mListeners.add(listener);
			Log.d(TAG, "Added new GooglePlusActivity .");
		}
	}

	@Override
	public void onDestroy(SocialEventListener listener) {
		// Removes one matching entry. An unknown or null listener leaves the list unchanged, but
		// the log line is written either way.
		mListeners.remove(listener);
		Log.d(TAG, "Removed GooglePlusActivity.");
	}
	
	@Override
	public void onResume(SocialEventListener listener) {}
	
	@Override
	public void onPause(SocialEventListener listener) {}

	@Override
	public void onSaveInstanceState(SocialEventListener listener, Bundle outState) {}

	@Override
	public void setSocialPosts(List<SocialPost> posts) {
		// Stores the caller's list itself rather than a copy, so later changes the caller makes
		// are seen through getSocialPosts.
		mSocialPosts = posts;
	}
	
	@Override
	public boolean openLogin(SocialEventListener listener) {
		return false;
	}

	@Override
	public void onActivityResult(SocialEventListener listener, int requestCode,
			int resultCode, Intent data) {}
	
	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public void makePost(SocialEventListener listener, SocialPost post) {}
	
	@Override
	public boolean saveAndEndSession(Context context, long selectedUserId) {
		return false;
	}

	@Override
	public boolean loadAndStartSession(Context context, long selectedUserId) {
		return false;
	}	
}
