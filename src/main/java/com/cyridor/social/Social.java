/*
 * Keeps one static registry that maps each SocialNetworkIdentifier to the handler returned by its
 * getSocialHandler, and forwards per-network requests (colours, posts, login, sessions) and
 * activity lifecycle events to those handlers. initSocialNetworks must run first: every other
 * method checks hasInitializedSocialNetworks before touching the map, and until then returns its
 * default (null, false or white) or does nothing. Single-network methods look up one handler by
 * identifier. The lifecycle methods, onCreate through onSaveInstanceState, pass the same listener
 * to every registered handler; SocialActivity routes its callbacks through them.
 */
package com.cyridor.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.cyridor.social.event.SocialEventListener;
import com.cyridor.social.handler.SocialNetwork;
import com.cyridor.social.post.SocialPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class Social {
	/**
	 * Null until initSocialNetworks runs; being non-null is the only initialization flag, and as a
	 * static it is shared by every caller in the process.
	 */
	private static HashMap<SocialNetworkIdentifier, SocialNetwork> mAvailableNetworks;

	/**
	 * Returns null before initialization, and also when the entry stored for the identifier is
	 * null.
	 */
	public static SocialNetwork getSocialNetwork(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			return mAvailableNetworks.get(mSocialNetworkIdentifier);
		}
		return null;
	}

	protected static int getSocialNetworkBackgroundColor(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.getBackgroundColor();
			}
		}
		// Opaque white is the fallback both before initialization and when no handler is stored
		// for the identifier.
		return Color.parseColor("#ffffff");

	}

	/**
	 * Same lookup-and-fallback pattern as the background colour; the header text colour below
	 * follows it too.
	 */
	protected static int getSocialNetworkHeaderBackgroundColor(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.getHeaderBackgroundColor();
			}
		}
		return Color.parseColor("#ffffff");
	}

	protected static int getSocialNetworkHeaderColor(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.getHeaderColor();
			}
		}
		return Color.parseColor("#ffffff");
	}

	/**
	 * Returns a new ArrayList of the values, so callers can change the list without touching the
	 * registry; its order follows HashMap iteration, not enum declaration order.
	 */
	public static List<SocialNetwork> getSocialNetworks() {
		if (hasInitializedSocialNetworks()) {
			return new ArrayList<SocialNetwork>(mAvailableNetworks.values());
		}
		return null;
	}

	/**
	 * Returns whatever the handler holds, which can be null if setSocialPosts was never called for
	 * it.
	 */
	public static List<SocialPost> getSocialPosts(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.getSocialPosts();
			}
		}
		return null;
	}

	public static boolean hasInitializedSocialNetworks() {
		return (mAvailableNetworks != null);
	}

	/**
	 * Puts one entry per enum constant. Calling it again replaces the whole map, so the handlers
	 * returned by getSocialHandler at that moment become the registered ones.
	 */
	public static void initSocialNetworks() {
		mAvailableNetworks = new HashMap<SocialNetworkIdentifier, SocialNetwork>();
		for (SocialNetworkIdentifier mSocialNetworkIdentifier : SocialNetworkIdentifier
				.values()) {
			mAvailableNetworks.put(mSocialNetworkIdentifier,
					mSocialNetworkIdentifier.getSocialHandler());
		}
	}

	/**
	 * False covers three cases alike: uninitialized, no handler, or a handler that reports it is
	 * logged out.
	 */
	public static boolean isLoggedIn(
			SocialNetworkIdentifier mSocialNetworkIdentifier) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.isLoggedIn();
			}
		}
		return false;
	}

	/**
	 * The user_id scopes the saved session per app user, and must match the id later given to
	 * saveAndEndSession so the stored keys line up.
	 */
	public static boolean loadAndStartSession(
			SocialNetworkIdentifier mSocialNetworkIdentifier, Context mContext,
			long user_id) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.loadAndStartSession(mContext, user_id);
			}
		}
		return false;
	}

	/**
	 * Silently does nothing when uninitialized or when no handler is stored, so callers get no
	 * event in those cases.
	 */
	public static void makePost(
			SocialNetworkIdentifier mSocialNetworkIdentifier,
			SocialEventListener mListener, SocialPost mPost) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				mSocialNetwork.makePost(mListener, mPost);
			}
		}
	}

	/**
	 * Every handler receives every result; each handler decides what to do with request codes that
	 * are not its own.
	 */
	public static void onActivityResult(SocialEventListener mListener,
			int requestCode, int resultCode, Intent data) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onActivityResult(mListener, requestCode,
						resultCode, data);
			}
		}
	}

	/**
	 * Each handler decides whether to register the listener, for example by the listener's type.
	 */
	public static void onCreate(SocialEventListener mSocialEventListener,
			Bundle savedInstanceState) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onCreate(mSocialEventListener, savedInstanceState);
			}

		}
	}

	public static void onDestroy(SocialEventListener mSocialEventListener) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onDestroy(mSocialEventListener);
			}
		}
	}

	public static void onPause(SocialEventListener mSocialEventListener) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onPause(mSocialEventListener);
			}
		}
	}

	public static void onResume(SocialEventListener mSocialEventListener) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onResume(mSocialEventListener);
			}
		}
	}

	public static void onSaveInstanceState(SocialEventListener mSocialEventListener, Bundle outState) {
		if (hasInitializedSocialNetworks()) {
			Iterator<Entry<SocialNetworkIdentifier, SocialNetwork>> iterator = mAvailableNetworks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<SocialNetworkIdentifier, SocialNetwork> pair = iterator
						.next();
				pair.getValue().onSaveInstanceState(mSocialEventListener, outState);
			}
		}
	}

	/**
	 * The boolean from the handler's openLogin is dropped, so callers cannot tell from this call
	 * whether a login was started.
	 */
	public static void openLogin(
			SocialNetworkIdentifier mSocialNetworkIdentifier,
			SocialEventListener mListener) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				mSocialNetwork.openLogin(mListener);
			}
		}
	}

	public static boolean saveAndEndSession(
			SocialNetworkIdentifier mSocialNetworkIdentifier, Context mContext, long user_id) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				return mSocialNetwork.saveAndEndSession(mContext, user_id);
			}
		}
		return false;
	}

	/**
	 * No-op before initialization, so posts set before initSocialNetworks are not kept.
	 */
	public static void setSocialPosts(
			SocialNetworkIdentifier mSocialNetworkIdentifier,
			List<SocialPost> mSocialPosts) {
		if (hasInitializedSocialNetworks()) {
			SocialNetwork mSocialNetwork = mAvailableNetworks
					.get(mSocialNetworkIdentifier);
			if (mSocialNetwork != null) {
				mSocialNetwork.setSocialPosts(mSocialPosts);
			}
		}

	}

}
