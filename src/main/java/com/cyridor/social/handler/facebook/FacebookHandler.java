/*
 * Implements the Facebook handler on the Facebook Android SDK's Session API. Each Activity or
 * Fragment listener gets its own UiLifecycleHelper, session-state changes become SocialEvents sent
 * to all listeners, and Open Graph posts are published. Lifecycle calls arrive from Social;
 * onCreate must run for a listener first, since the other lifecycle calls look up the helper it
 * stores. Publishing goes requestPost, then checkPermission (which may first ask for
 * publish_actions), then createPost, which batches an object creation with an action that refers
 * to it. Sessions can be stored per app user in default SharedPreferences by saveAndEndSession and
 * restored by loadAndStartSession.
 */
package com.cyridor.social.handler.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.cyridor.social.R;
import com.cyridor.social.SocialNetworkIdentifier;
import com.cyridor.social.event.SocialEvent;
import com.cyridor.social.event.SocialEventListener;
import com.cyridor.social.handler.SocialNetwork;
import com.cyridor.social.post.SocialPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler extends SocialNetwork implements Session.StatusCallback,
FacebookDialog.Callback {

	public static String TAG = "FacebookHandler";
	/**
	 * The permission checkPermission compares against the session's granted list before createPost
	 * may run.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private List<SocialPost> mSocialPosts;
	/**
	 * The two values sessionState takes; call also produces -1 for a state that is neither opened
	 * nor closed.
	 */
	public static final int STATE_IS_LOGGED_IN = 0, STATE_IS_LOGGED_OUT = 1;

	private static final String headerColor = "#ffffff";
	private static final String headerBackgroundColor = "#3b5998";
	private static final String backgroundColor = "#e5e8f1";
	private String user_name;
	private Session user_session;
	/**
	 * Kept in step with mListenerLifecycles: onCreate adds to both and onDestroy removes from
	 * both. This list is what notifyListeners walks.
	 */
	private ArrayList<SocialEventListener> mListeners = new ArrayList<SocialEventListener>();
	private HashMap<SocialEventListener, UiLifecycleHelper> mListenerLifecycles = new HashMap<SocialEventListener, UiLifecycleHelper>();
	/**
	 * The last state reported, so call notifies only on a change. It starts logged out, so a
	 * session that is already open when the first listener resumes still triggers a notification.
	 */
	private int sessionState = STATE_IS_LOGGED_OUT;

	/**
	 * Logs failures only. The dependent action fails with it, so actionCallback reports the
	 * failure, and success once the action returns an id.
	 */
	Request.Callback objectCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError objectError = response.getError();
			if (objectError != null) {
				Log.i(TAG, objectError.getErrorMessage());
			}
		}
	};

	/**
	 * SUCCESSFUL_POST is sent only after the "id" is read from the response; an error response
	 * logs its message and sends FAILED_POST.
	 */
	Request.Callback actionCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError actionError = response.getError();

			// graph api actions return an id
			if (actionError != null) {
				Log.i(TAG, actionError.getErrorMessage());
				notifyListeners(SocialEvent.FAILED_POST);
			} else {
				String actionId = null;
				try {
					actionId = response.getGraphObject().getInnerJSONObject()
							.getString("id");
					notifyListeners(SocialEvent.SUCCESSFUL_POST);
				} catch (NullPointerException e) {
					Log.i(TAG, "NullPointerException error " + e.getMessage());
				} catch (JSONException e) {
					Log.i(TAG, "JSON error " + e.getMessage());
				}

				Log.i(TAG, "actionId:" + actionId);
			}
		}
	};

	/**
	 * Builds a two-request batch. The first POSTs the object JSON to me/objects/<object type>
	 * under the batch name "objectCreate". The second POSTs the action to me/<action> and names
	 * the object with the JSONPath "{result=objectCreate:$.id}", which the batch fills in with the
	 * created object's id, so the object request must be added first.
	 */
	private void createPost(FacebookPost mPost) {
		try {

			RequestBatch requestBatch = new RequestBatch();

			JSONObject object = new JSONObject();
			object.put("title", mPost.getTitle());
			object.put("description", mPost.getDescription());
			object.put("image", mPost.getImageLink());
			object.put("url", mPost.getLink());
			object.put("data", mPost.getData());

			Bundle objectBundle = new Bundle();
			objectBundle.putString("object", object.toString());

			Request objectRequest = new Request(Session.getActiveSession(),
					"me/objects/" + mPost.getObject(), objectBundle,
					HttpMethod.POST, objectCallback);

			objectRequest.setBatchEntryName("objectCreate");

			requestBatch.add(objectRequest);

			Bundle actionBundle = new Bundle();
			actionBundle.putString("fb:explicitly_shared", "true");

			// getObject must contain ':' or indexing [1] throws ArrayIndexOutOfBoundsException,
			// which is not caught here. FacebookPosting adds "<namespace>:", so "app:dish" gives
			// the parameter name "dish", and "a:b:c" gives "b".
			String user_object_name = mPost.getObject().split(":")[1];
			actionBundle.putString(user_object_name,
					"{result=objectCreate:$.id}");

			Request actionRequest = new Request(
					Session.getActiveSession(), "me/"
							+ mPost.getAction(), actionBundle,
							HttpMethod.POST, actionCallback);

			requestBatch.add(actionRequest);
			// BEGAN_POST is sent before the asynchronous execute, so listeners see it before any
			// result callback.
			notifyListeners(SocialEvent.BEGAN_POST);
			requestBatch.executeAsync();

		} catch (JSONException e) {
			// A JSON failure while building the object is only logged; no post event is sent.
			Log.i(TAG, "JSON error " + e.getMessage());
		}
	}

	/**
	 * True for an empty subset; otherwise each element is checked with contains on the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every event is tagged FACEBOOK. The listeners are those registered through onCreate and not
	 * yet removed by onDestroy.
	 */
	private void notifyListeners(SocialEvent mEvent) {
		for (SocialEventListener socialEventListener : mListeners) {
			socialEventListener.onSocialEvent(
					SocialNetworkIdentifier.FACEBOOK, mEvent);
		}
	}

	/**
	 * Status callback for the helpers and for onResume. Opened maps to logged in and closed to
	 * logged out. Any other state gives -1, which never equals the stored value, so it is stored
	 * and also fires SESSION_STATE_CHANGED. User data is fetched only on a change into logged in.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		int newState = -1;
		if (state.isOpened()) {
			newState = STATE_IS_LOGGED_IN;
			Log.d(TAG, "Session state is logged in.");
		} else if (state.isClosed()) {
			newState = STATE_IS_LOGGED_OUT;
			Log.d(TAG, "Session state is logged out.");
		}

		if (newState != sessionState) {
			if (newState == STATE_IS_LOGGED_IN) {
				getUserData(session);
			}
			sessionState = newState;
			Log.d(TAG, "Session state changed!");
			notifyListeners(SocialEvent.SESSION_STATE_CHANGED);
		}
	}

	/**
	 * Returns true only when it has started a new-permissions request; the given callback then
	 * runs when that request completes. False means the permissions are already granted or the
	 * listener is neither a support Fragment nor an Activity. requestPost posts at once on false.
	 */
	public boolean checkPermission(SocialEventListener mSocialEventListener,
			Session session, Session.StatusCallback mCallback) {

		Activity mActivity;
		if (mSocialEventListener instanceof Fragment) {
			mActivity = ((Fragment) mSocialEventListener).getActivity();
		} else if (mSocialEventListener instanceof Activity) {
			mActivity = (Activity) mSocialEventListener;
		} else {
			return false;
		}

		List<String> session_permissions = session.getPermissions();
		if (!isSubsetOf(PERMISSIONS, session_permissions)) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					mActivity, PERMISSIONS);
			newPermissionsRequest.setCallback(mCallback);
			session.requestNewPublishPermissions(newPermissionsRequest);
			return true;
		}
		return false;
	}

	@Override
	public int getBackgroundColor() {
		return Color.parseColor(backgroundColor);
	}

	/**
	 * Null unless the active session is open; the expiry is taken as epoch milliseconds from the
	 * session's expiration date.
	 */
	public FacebookToken getFacebookToken() {
		Session facebook_session = Session.getActiveSession();
		if (facebook_session != null && facebook_session.isOpened()) {
			return new FacebookToken(facebook_session.getAccessToken(),
					facebook_session.getExpirationDate().getTime());
		}
		return null;
	}

	@Override
	public String getFontAwesomeString() {
		return Character.toString((char) 0xf09a);
	}

	@Override
	public int getHeaderBackgroundColor() {
		return Color.parseColor(headerBackgroundColor);
	}

	@Override
	public int getHeaderColor() {
		return Color.parseColor(headerColor);
	}

	@Override
	public int getNameResId() {
		return R.string.social_facebook;
	}

	@Override
	public List<SocialPost> getSocialPosts() {
		return mSocialPosts;
	}

	/**
	 * A reply is kept only if the requesting session is still the active one, so a late reply for
	 * a replaced session is dropped. user_session records which session the stored name belongs
	 * to.
	 */
	public void getUserData(final Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null) {
						user_session = Session.getActiveSession();
						user_name = user.getName();
						notifyListeners(SocialEvent.RECEIVED_USER_DATA);
					}
				}
				response.getError();
			}
		});
		request.executeAsync();
	}

	/**
	 * Returns null once the active session is no longer the one the name was fetched for.
	 */
	public String getUsername() {
		if (user_session == Session.getActiveSession()) {
			return user_name;
		}
		return null;
	}


	@Override
	public boolean isLoggedIn() {
		return (Session.getActiveSession() != null && Session
				.getActiveSession().isOpened());
	}

	/**
	 * Leaves an already open session untouched and returns false. Otherwise it asks the SDK to
	 * open a new active session from the token, with the stored epoch-millisecond expiry as a
	 * Date, and returns true once that open has been requested.
	 */
	public boolean loadAccessToken(Context mContext,
			FacebookToken mFacebookToken) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			return false;
		}

		session = Session.openActiveSessionWithAccessToken(
				mContext,
				AccessToken.createFromExistingAccessToken(mFacebookToken.getAccessToken(), 
						new Date(mFacebookToken.getExpires()), null,
						AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null), null);
		return true;
	}

	/**
	 * Keys are "<user_id>:fb_access_token" and "<user_id>:fb_access_expires", the same ones
	 * saveAndEndSession writes; user 42 uses "42:fb_access_token". A missing expiry reads as 0,
	 * which fails the future-time check, so only a present, unexpired token is restored. The log
	 * shows "<set>" instead of the token.
	 */
	@Override
	public boolean loadAndStartSession(Context mContext, long user_id) {
		SharedPreferences savedToken = PreferenceManager.getDefaultSharedPreferences(mContext);

		String access_token_key = Long.toString(user_id) + ":fb_access_token";
		String access_expires_key = Long.toString(user_id) + ":fb_access_expires";

		String access_token = savedToken.getString(access_token_key, null);
		Long access_expires = savedToken.getLong(access_expires_key, 0);
		Log.d(TAG, access_token_key + " = " + (access_token != null ? "<set>" : null));
		Log.d(TAG, access_expires_key + " = " + new Date(access_expires));
		if (access_token != null && access_expires > System.currentTimeMillis()) {
			return loadAccessToken(mContext, new FacebookToken(
					access_token, access_expires));
		}
		return false;
	}
	/**
	 * The post must be a FacebookPost, or the cast throws ClassCastException.
	 */
	@Override
	public void makePost(SocialEventListener mSocialEventListener,
			SocialPost mSocialPost) {
		requestPost(mSocialEventListener, (FacebookPost) mSocialPost);
	}

	/**
	 * Only listeners registered by onCreate have a helper. Passing this as the
	 * FacebookDialog.Callback routes dialog results to onComplete and onError.
	 */
	@Override
	public void onActivityResult(SocialEventListener mListener,
			int requestCode, int resultCode, Intent data) {
		UiLifecycleHelper mUiLifecycleHelper = mListenerLifecycles
				.get(mListener);
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data,
					this);
			Log.d(TAG, "Called listener onActivityResult.");
		}
	}

	@Override
	public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		Log.i(TAG, "Success!");
	}

	/**
	 * Ignores null listeners, already registered ones, and any listener that is neither a Fragment
	 * nor an Activity. For a Fragment the helper is built on its host Activity. Each helper gets
	 * this as its status callback, so session changes reach call.
	 */
	@Override
	public void onCreate(SocialEventListener mListener,
			Bundle savedInstanceState) {
		if (mListener == null) {
			return;
		}

		if (mListeners.contains(mListener)) {
			return;
		}

		UiLifecycleHelper mUiLifecycleHelper;

		if (mListener instanceof Fragment) {
			mUiLifecycleHelper = new UiLifecycleHelper(
					((Fragment) mListener).getActivity(), this);
		} else if (mListener instanceof Activity) {
			mUiLifecycleHelper = new UiLifecycleHelper((Activity) mListener,
					this);
		} else {
			return;
		}

		mListeners.add(mListener);
		mListenerLifecycles.put(mListener, mUiLifecycleHelper);
		mUiLifecycleHelper.onCreate(savedInstanceState);
		Log.d(TAG, "Added new FacebookActivity.");
	}

	/**
	 * Removing from both collections stops the listener from receiving events; a second call finds
	 * no helper and does nothing.
	 */
	@Override
	public void onDestroy(SocialEventListener mSocialEventListener) {
		UiLifecycleHelper mUiLifecycleHelper = mListenerLifecycles
				.get(mSocialEventListener);
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onDestroy();
			mListeners.remove(mSocialEventListener);
			mListenerLifecycles.remove(mSocialEventListener);
			Log.d(TAG, "Removed FacebookActivity.");
		}
	}

	@Override
	public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		Log.e(TAG, String.format("Error: %s", error.toString()));
	}

	@Override
	public void onPause(SocialEventListener mSocialEventListener) {
		UiLifecycleHelper mUiLifecycleHelper = mListenerLifecycles
				.get(mSocialEventListener);
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onPause();
			Log.d(TAG, "Called listener OnPause.");
		}
	}

	/**
	 * Reports the current opened or closed state through call before the helper resumes, so a
	 * change made while paused is noticed. Because call notifies only on a change, repeated
	 * resumes in the same state send nothing.
	 */
	@Override
	public void onResume(SocialEventListener mSocialEventListener) {
		UiLifecycleHelper mUiLifecycleHelper = mListenerLifecycles
				.get(mSocialEventListener);
		if (mUiLifecycleHelper != null) {
			Session session = Session.getActiveSession();
			if (session != null && (session.isOpened() || session.isClosed()) ) {
				call(session, session.getState(), null);
			}
			mUiLifecycleHelper.onResume();
			Log.d(TAG, "Called listener OnResume.");
		}
	}

	@Override
	public void onSaveInstanceState(SocialEventListener mListener,
			Bundle outState) {
		UiLifecycleHelper mUiLifecycleHelper = mListenerLifecycles
				.get(mListener);
		if (mUiLifecycleHelper != null) {
			mUiLifecycleHelper.onSaveInstanceState(outState);
			Log.d(TAG, "Called listener onSaveInstanceState.");
		}
	}

	/**
	 * Creates a LoginButton on the listener's Activity without adding it to a layout, and clicks
	 * it in code to start the SDK login flow. The login result arrives through the session
	 * callback; the return value only tells whether an Activity was found.
	 */
	@Override
	public boolean openLogin(SocialEventListener mSocialEventListener) {
		Activity mActivity = null;
		if (mSocialEventListener instanceof Fragment) {
			mActivity = ((Fragment) mSocialEventListener).getActivity();
		} else if (mSocialEventListener instanceof Activity) {
			mActivity = ((Activity) mSocialEventListener);
		}

		if (mActivity != null) {
			LoginButton mLoginButton = new LoginButton(mActivity);
			mLoginButton.performClick();
			Log.d("Log", "Perform click facebook");
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the active session is open. When checkPermission starts a permission
	 * request, the callback removes itself so it fires only once, then posts; otherwise the post
	 * is made at once.
	 */
	public void requestPost(SocialEventListener mSocialEventListener,
			final FacebookPost post) {
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			if (!checkPermission(mSocialEventListener, session,
					new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					session.removeCallback(this);
					createPost(post);
				}
			})) {
				createPost(post);
			}
		}
	}

	/**
	 * With an open session it stores the token and expiry under the user's keys, commits
	 * synchronously, then closes the session and clears its token, returning true. Without one it
	 * writes null and 0 under those keys and returns false, so a later loadAndStartSession for
	 * that user finds nothing to restore.
	 */
	@Override
	public boolean saveAndEndSession(Context mContext, long user_id) {
		FacebookToken facebook_token = getFacebookToken();

		SharedPreferences savedData = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor savedDataEditor = savedData.edit();
		if (facebook_token != null) {
			String access_token_key = Long.toString(user_id) + ":fb_access_token";
			String access_expires_key = Long.toString(user_id) + ":fb_access_expires";

			savedDataEditor.putString(access_token_key, facebook_token.getAccessToken());
			savedDataEditor.putLong(access_expires_key, facebook_token.getExpires());
			Log.d(TAG, access_token_key + " = " + (facebook_token.getAccessToken() != null ? "<set>" : null));
			Log.d(TAG, access_expires_key + " = " + new Date(facebook_token.getExpires()));

			savedDataEditor.commit();
			Session.getActiveSession().closeAndClearTokenInformation();
			return true;
		}
		else {
			String access_token_key = Long.toString(user_id) + ":fb_access_token";
			String access_expires_key = Long.toString(user_id) + ":fb_access_expires";
			savedDataEditor.putString(access_token_key, null);
			savedDataEditor.putLong(access_expires_key, 0);
			savedDataEditor.commit();
			return false;
		}
	}

	/**
	 * Stores the list reference as given, which getSocialPosts then returns.
	 */
	@Override
	public void setSocialPosts(List<SocialPost> mSocialPosts) {
		this.mSocialPosts = mSocialPosts;
	}

}
