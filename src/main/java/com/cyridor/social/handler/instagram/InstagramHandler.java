/*
 * Supplies the Instagram entry of the SocialNetwork framework. It has fixed display values (glyph,
 * colors, name resource), a post list that setSocialPosts replaces, and a set of listeners that
 * tracks which screens are using it. onCreate registers a non-null listener once and onDestroy
 * removes it. The session, login and posting methods return false or do nothing, and the resume,
 * pause, save-state and activity-result hooks are empty.
 */
package com.cyridor.social.handler.instagram;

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
* The Instagram social network module.
*/
public class InstagramHandler extends SocialNetwork {

	public static String TAG = InstagramHandler.class.getSimpleName();
	/**
	 * Stays null until setSocialPosts is called. After that it is the caller's own list, shared
	 * and not copied.
	 */
	private List<SocialPost> mSocialPosts;

	/**
	 * Color.parseColor reads these #rrggbb strings each time a getter runs and gives an int with
	 * full alpha. A malformed string would throw IllegalArgumentException.
	 */
	private static final String backgroundColor = "#eaeaea";
	private static final String headerColor = "#d6e0e9";
	private static final String headerBackgroundColor = "#427096";
	
	/** The listeners using this handler. */
	private ArrayList<SocialEventListener> mListeners = new ArrayList<SocialEventListener>();

	@Override
	public String getFontAwesomeString() {
		// Turns the single fixed char into a String of length one.
		char fontAwesomeCode = '\uf16d';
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
		return R.string.social_instagram;
	}


	@Override
	public List<SocialPost> getSocialPosts() {
		return mSocialPosts;
	}

	@Override
	public void onCreate(SocialEventListener listener, Bundle savedState) {
		// A null listener is ignored without logging, so it never enters the list.
		if(listener == null) return;
		// ArrayList.contains uses equals, so a listener that is equal to one already registered is
		// also skipped.
		if(mListeners.contains(listener) == false) {
			mListeners.add(listener);
			Log.d(TAG, "Added new InstagramActivity .");
		}
	}

	@Override
	public void onDestroy(SocialEventListener listener) {
		// The list is unchanged when the listener was never added, but the removal is still
		// logged.
		mListeners.remove(listener);
		Log.d(TAG, "Removed InstagramActivity.");
	}
	
	@Override
	public void onResume(SocialEventListener listener) {}
	
	@Override
	public void onPause(SocialEventListener listener) {}

	@Override
	public void onSaveInstanceState(SocialEventListener listener, Bundle outState) {}

	@Override
	public void setSocialPosts(List<SocialPost> posts) {
		mSocialPosts = posts;
	}
		
	@Override
	public boolean openLogin(SocialEventListener listener) {
		return false;
	}

	@Override
	public void onActivityResult(SocialEventListener listener, int requestCode,
			int resultCode, Intent data) {
		
	}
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
