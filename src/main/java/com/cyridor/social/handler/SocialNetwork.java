package com.cyridor.social.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyridor.social.event.SocialEventListener;
import com.cyridor.social.post.SocialPost;

import java.util.List;

/**
 * One social network. Social keeps one handler per SocialNetworkIdentifier and forwards the
 * lifecycle of every SocialEventListener (activity or fragment) to it, the listener first.
 */
public abstract class SocialNetwork {

	public abstract int getBackgroundColor();

	public abstract int getHeaderBackgroundColor();

	public abstract int getHeaderColor();

	/**
	 * The network's logo as an icon-font glyph.
	 */
	public abstract String getFontAwesomeString();

	public abstract int getNameResId();

	public abstract List<SocialPost> getSocialPosts();

	public abstract void setSocialPosts(List<SocialPost> posts);

	public abstract void makePost(SocialEventListener listener, SocialPost post);

	public abstract boolean isLoggedIn();

	/**
	 * Starts a session from what saveAndEndSession stored for the user; true if one was started.
	 */
	public abstract boolean loadAndStartSession(Context context, long userId);

	/**
	 * Stores the open session for the user and ends it; true if there was one.
	 */
	public abstract boolean saveAndEndSession(Context context, long userId);

	/**
	 * True if a login was started.
	 */
	public abstract boolean openLogin(SocialEventListener listener);

	public abstract void onActivityResult(SocialEventListener listener, int requestCode, int resultCode, Intent data);

	public abstract void onCreate(SocialEventListener listener, Bundle savedInstanceState);

	public abstract void onDestroy(SocialEventListener listener);

	public abstract void onPause(SocialEventListener listener);

	public abstract void onResume(SocialEventListener listener);

	public abstract void onSaveInstanceState(SocialEventListener listener, Bundle outState);
}
