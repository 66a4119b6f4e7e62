/*
 * Runs a sign-in screen: it wires the login form from the host activity's views, pre-fills
 * remembered credentials from SharedPreferences and sends logins and password-reset requests
 * through the app's ClientSessionManager. Results come back asynchronously through
 * onClientSessionEvent, which is only received between onStart and onStop. That handler shows
 * progress dialogs, saves or blanks the remembered credentials on success and then notifies the
 * success callback. On failure it turns the error code into a message dialog or into one of two
 * Facebook flows: building a new account from a server stub, or linking an existing account after
 * asking for its password.
 */
package com.cyridor.app.base.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.facebook.widget.LoginButton;
import com.google.android.gms.maps.model.LatLng;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.FacebookConfirmDialogFragment;
import com.cyridor.app.base.dialog.ForgotPasswordDialog;
import com.cyridor.app.base.fragment.widget.ToggleCheckerButton;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.services.ClientService;
import com.cyridor.social.handler.facebook.FacebookToken;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninFragment extends Fragment implements
		ClientSessionManager.ClientSessionListener {
	/************* vars  */


	public static final String PREFS_NAME = "user";
	/**
	 * Key names shared by the restore step in initialize, clearUserSettings and the login-success
	 * branch, so all three read and write the same entries.
	 */
	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_PASSWORD = "password";
	/**
	 * Read with a default of true, so on a first run with no stored preferences the remember-me
	 * toggle starts switched on.
	 */
	public static final String PREF_KEY_REMEMBER = "remember";
	
	/**
	 * Null unless set through newInstance(callback, showLogo) or setOnSuccessCallback; when null a
	 * successful login notifies nobody.
	 */
	private SignInSuccessCallback successCallback;
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private View mLogo;

	/**
	 * Bundle handed to initialize from onActivityCreated, set only through setSavedInstance; while
	 * it is null, initialize fills the form from stored preferences.
	 */
	private Bundle 					mSavedInstance;
	
	private Button mForgotPasswordButton;

	private AlertDialog mAlertDialog;

	private LinearLayout mCreateUserLayout;
	private FrameLayout mRememberMeToggle;
	/**
	 * Its checked state is read at login success to decide whether the typed credentials are
	 * stored or blanked.
	 */
	private ToggleCheckerButton mCheckCard;
	private ToggleButton mRememberMeCheckBox;
	private CyriDorAppBase mApp;
	/**
	 * Created on EVENT_LOGINSTART or EVENT_RESETCODESTART and reused by the later session events
	 * and by onDestroy.
	 */
	private ProgressDialog mProgressDialog;
	private LoginButton mFacebookLoginButton;
	
	
/************************ regular ********************/
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent; initialize later finds these views through the
		// activity, so they must already be attached to the activity by then.
		return inflater.inflate(R.layout.fragment_user_login, null);
	}

	public static Fragment newInstance() {
		return new SigninFragment();
	}

	public void refresh() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Passes the bundle stored through setSavedInstance rather than the framework's
		// savedInstanceState, so restoring from preferences depends on that field alone.
		initialize(getSavedInstance());
		super.onActivityCreated(savedInstanceState);
		
		
	}
	
	@Override
	public void onDestroy() {
		// Hides the soft keyboard for whichever view in the activity still has focus, then closes
		// any progress dialog still on screen.
		View view = this.getActivity().getCurrentFocus();
		if (view != null) {
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		if (mProgressDialog != null
				&& mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * SHOW_LOGO goes into the arguments bundle and is read back in initialize; the callback is
	 * kept only in a field.
	 */
	public static Fragment newInstance(SignInSuccessCallback successCallback, boolean showLogo) {
		final Fragment f= new SigninFragment();
		((SigninFragment)f).setOnSuccessCallback(successCallback);
		f.setArguments(new Bundle());
		f.getArguments().putBoolean("SHOW_LOGO", showLogo);
		return f;
	}
	
	
	public void setOnSuccessCallback(SignInSuccessCallback callback) {
		successCallback = callback;
	}
	
	
	/**
	 * Turns two Coords into LatLng points and requests a driving route between them, using the API
	 * key from resources; each listener outcome is only logged.
	 */
	public class GoogleRouteService  {
	 
	    public void getRoute(String text, final Coords from, Coords to,
				final JSONResponseListener listener, final Object error_ref) {
			LatLng fromLL = new LatLng(from.lat, from.lon);
			LatLng toLL = new LatLng(to.lat, to.lon);
			Routing r = new Routing.Builder()
				.travelMode(AbstractRouting.TravelMode.DRIVING)
				.withListener(new RoutingListener() {
	
							@Override
							public void onRoutingFailure(RouteException arg0) {
								Log.d("TEST", "FAILED!");
							}
	
							@Override
							public void onRoutingStart() {
								Log.d("TEST", "STARTED!");
							}
	
							@Override
							public void onRoutingSuccess(ArrayList<Route> route, int number) {
								Log.d("TEST", "SUCCESS!");

							}
	
							@Override
							public void onRoutingCancelled() {
								Log.d("TEST", "CANCELED!");
	
							}
						})
				.waypoints(fromLL, toLL).key(getString(R.string.gmaps2_key)).build();
			// Starts the request; start, success, failure and cancellation are all reported
			// through the listener above.
			r.execute();
		}
	}
	
	/**
	 * Returns at once when the fragment is detached. Any exception during view lookup or wiring is
	 * printed and ends the remaining setup, and refresh still runs afterwards.
	 */
	public void initialize(Bundle savedInstanceState) {
		if (getActivity() == null) {
			return;
		}

		try {
			mApp = (CyriDorAppBase) getActivity().getApplication();
			((Button) getActivity().findViewById(
					R.id.createAccountButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (canContinue()) {
						doLogin();
					} 
				}
			});

			mForgotPasswordButton = (Button) getActivity().findViewById(R.id.forgotPasswordButton);
			mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onForgotPassword();
				}
			});
			

			mLogo = getActivity().findViewById(R.id.logo);

			// The logo shows only when SHOW_LOGO is true; the no-argument newInstance leaves the
			// arguments null, so the logo is hidden there.
			if (getArguments() == null || !getArguments().getBoolean("SHOW_LOGO", false)) {
				mLogo.setVisibility(View.GONE);
			} else {
				mLogo.setBackgroundColor(CyriDorBrandingSettings.getBackgroundColor());
			}

			mUsernameEditText = (EditText) getActivity().findViewById(
					R.id.emailEditText);
			mPasswordEditText = (EditText) getActivity().findViewById(
					R.id.passwordEditText);
			mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    // IME_NULL with ACTION_DOWN is how an Enter key press arrives; returning false
				    // leaves the event to default handling as well.
				    if (actionId == EditorInfo.IME_NULL  
				        && event.getAction() == KeyEvent.ACTION_DOWN) {
				    	if ( canContinue() ) doLogin();
				    }
				    return false;
				}
			});
			
			mCheckCard = (ToggleCheckerButton) getActivity().findViewById(R.id.fragment_user_login_check_icon);
			mCheckCard.setGravity(Gravity.LEFT);
			mRememberMeToggle = (FrameLayout)getActivity().findViewById(R.id.fragment_user_login_remember_me);
			mRememberMeToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCheckCard.toggle();
					// Unchecking wipes the stored username and password immediately rather than
					// waiting for the next login.
					if ( !mCheckCard.isChecked() ) clearUserSettings();
				}
			});
			mCreateUserLayout = (LinearLayout)getActivity().findViewById(R.id.fragment_user_login_create_account);
			mCreateUserLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CreateAccountFragment fragment = new CreateAccountFragment();
					CyriDorBase activity = (CyriDorBase)getActivity();
					activity.addFragment(fragment);
				}
			});
			
			
			// get from user settings
			if ( savedInstanceState == null ) {
				// Runs only when no saved bundle is present; empty strings are used where nothing
				// was stored.
				SharedPreferences settings = getActivity().getSharedPreferences(SigninFragment.PREFS_NAME, 0);
				mUsernameEditText.setText(settings.getString(SigninFragment.PREF_KEY_USERNAME, ""));
				mPasswordEditText.setText(settings.getString(SigninFragment.PREF_KEY_PASSWORD, ""));
				if ( settings.getBoolean(PREF_KEY_REMEMBER, true) ) 
				{
					mCheckCard.toggleOn();
				}
				else
				{
					mCheckCard.toggleOff();
				}
			}
			
			
			LoginButton facebookLoginButton = (LoginButton) getActivity().findViewById(R.id.fragment_user_login_facebook_button);
			// Asks the Facebook login button for the public_profile and email read permissions.
			facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();
	}
	
	
	/**
	 * Blanks both stored credentials and sets remember to false; apply writes to disk
	 * asynchronously.
	 */
	private void clearUserSettings() {
		final SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putString(PREF_KEY_USERNAME, "");
		editor.putString(PREF_KEY_PASSWORD, "");
		editor.putBoolean(PREF_KEY_REMEMBER, false);
		editor.apply();
	}

	private void doLogin() {
		// Looks the fields up again by id instead of using the cached EditTexts; they refer to the
		// same views.
		EditText editText = (EditText) getActivity().findViewById(R.id.emailEditText);
		String email = editText.getText().toString();
		editText = (EditText) getActivity().findViewById(R.id.passwordEditText);
		String password = editText.getText().toString();
		// Returns without a result; progress, success and failure arrive later as session events.
		mApp.getClientSessionManager().login(email, password);
	}

	/**
	 * Shows a message-only dialog with a do-nothing OK button and its message text centred.
	 */
	public void showDialog(int text_res_id) {
		AlertDialog.Builder alertDialogBuiler = new AlertDialog.Builder(getActivity());
		alertDialogBuiler.setMessage(getString(text_res_id));
		alertDialogBuiler.setTitle(null);
		alertDialogBuiler.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog alert = alertDialogBuiler.show();
		final TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
		alert.show();

	}

	private final static Pattern sRFC2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
			"(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	private void doForgotPasswordRequest(String email) {
		String normalized = email.trim().toLowerCase(Locale.US);
		if (!sRFC2822.matcher(normalized).matches()) {
			showDialog(R.string.invalid_email_address);
			return;
		}
		
		// The normalized address is what gets sent; the progress and result dialogs follow from
		// the EVENT_RESETCODE* events.
		mApp.getClientSessionManager().requestPasswordResetCode(normalized);
	}
	
	//called when the forgot password button is pressed
	private void onForgotPassword() {
		// The dialog closes itself before the address is validated, so an invalid address produces
		// a separate error dialog.
		final ForgotPasswordDialog dialog = ForgotPasswordDialog.newInstance();
		dialog.setEmailSubissionListener(new ForgotPasswordDialog.EmailSubmitListener() {
			
			@Override
			public void onEmailSubmitted(String address) {
				dialog.dismiss();
				doForgotPasswordRequest(address);
			}
		});
		
		dialog.show(getActivity().getSupportFragmentManager().beginTransaction(),"dialog");
	}
	
	/**
	 * Opens account creation prefilled from the server's client stub, carrying the Facebook access
	 * token along.
	 */
	private void createAccountFromFacebook(BaseClient accountStub, String accessToken) {
		final CyriDorBase activity = (CyriDorBase)getActivity();
		activity.addFragment(CreateAccountFragment.newFacebookStubFragment(accountStub, accessToken));
	}
	
	
	//called when the account is not found and facebook account is available
	private void prepareCreateAccountFromFacebook() {
	
		// Without a Facebook token nothing happens and no message is shown.
		final FacebookToken	token = mApp.getClientSessionManager().getFacebookToken();
		
		if ( token == null ) return;
		
		final String accessToken = token.getAccessToken();
		
		final JSONObject data = new JSONObject();
		
		try {
			data.put("token", accessToken);
			
			final ClientService service = new ClientService(mApp.getNetErrorManager());
			// Non-cancelable spinner; both response paths dismiss it.
			final	ProgressDialog loadingDialog =ProgressDialog.show(getActivity(), "", "...", true,  false);
			service.getFacebookClientStub(data, 
			
				new JSONResponseListener() {

				@Override
				public int handleFailure(String tag, Object idata, int code) {
					loadingDialog.dismiss();
					//fail
					return 0;
				}

				@Override
				public void handleSuccess(String arg0, Object arg1, JSONObject stub) {
					loadingDialog.dismiss();
					try {
						//success, so create the account
						BaseClient clientData = new BaseClient();
						// The response must hold a "client" object; if it does not, the
						// JSONException is printed and no account screen opens.
						clientData.fromJSON(stub.getJSONObject("client"));
						createAccountFromFacebook(clientData, accessToken);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	private void facebookAskForPassword() {
		final FacebookConfirmDialogFragment dialog = FacebookConfirmDialogFragment.newInstance();
		// The listener is attached after show; this works because its methods fire only on later
		// user input.
		dialog.show(getActivity().getSupportFragmentManager(),"dialog");
		
		dialog.setCallbackListener(new FacebookConfirmDialogFragment.FacebookConfirmListener() {
			@Override
			public void onPasswordSubmitted(String password) {
				
				// Reads the token when the password is submitted, not when the dialog opens; if it
				// has gone, the submission is dropped.
				FacebookToken token = mApp.getClientSessionManager().getFacebookToken();
				if (token == null) {
					return;
				}
				String accessToken = token.getAccessToken();
				
				mApp.getClientSessionManager().linkFacebook(accessToken, password);
			}
			
			@Override
			public void onCancel()
			{
				// Cancelling ends the Facebook session so the pending link is abandoned.
				mApp.getClientSessionManager().logoutFacebook();
			}
		});

		
	}

	public boolean validatePassword()
	{
		// Any non-empty text passes, including whitespace only.
		return !mPasswordEditText.getText().toString().isEmpty();
	}
	
	public boolean validateUsername()
	{
		return !mUsernameEditText.getText().toString().isEmpty();
	}

	
/*************************************************************************/
	public boolean canContinue()
	{
		// Collects every missing-field message into one toast. With both fields empty, the toast
		// shows the email message and the password message on two lines.
		boolean ok = true;
		StringBuilder message = new StringBuilder();
		if ( !validateUsername() )
		{
			ok = false;
			message.append(getActivity().getString(R.string.must_enter_email));
		}
		if ( !validatePassword() )
		{
			ok = false;
			if ( message.length() > 0 ) message.append("\n");
			message.append(getActivity().getString(R.string.must_enter_password));
		}
		
		if ( !ok ) Toast.makeText(getActivity(), message.toString(), Toast.LENGTH_SHORT).show();
		
		return ok;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events are received only while started. This relies on mApp having been set by
		// initialize during onActivityCreated.
		mApp.getClientSessionManager().subscribe(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mApp.getClientSessionManager().unsubscribe(this);
	}
	
	@Override
	public void onClientSessionEvent(int what, Object object) {
		// Stays true only for the login success and failure branches, whose progress dialog is
		// closed at the end.
		boolean dismiss = true;
		
		switch (what) {
		
			
			
			case ClientSessionManager.EVENT_RESETCODESUCCESS:
				// Closes the spinner opened on EVENT_RESETCODESTART before showing the outcome.
				mProgressDialog.dismiss();
				showDialog(R.string._request_password_reset_success);
				dismiss = false;
				break;
				
			case ClientSessionManager.EVENT_RESETCODEFAIL:
				mProgressDialog.dismiss();
				showDialog(R.string.request_password_reset_fail);
				dismiss = false;
				break;
				
			case ClientSessionManager.EVENT_LOGINSTART:
				// Cancelable spinner; backing out of it asks the session manager to cancel the
				// login.
				mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
						R.string.Signing_in_ppp), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						mApp.getClientSessionManager().cancelLogin();
					}
				});
				dismiss = false;
				break;
				
			case ClientSessionManager.EVENT_RESETCODESTART:
				// Not cancelable, so the user waits for the reset result.
				mProgressDialog = ProgressDialog.show(getActivity(), "",
						getResources().getString(
								R.string.requesting_password_reset_code),
						true, false);
					dismiss = false;
					break;
			case ClientSessionManager.EVENT_LOGINSUCCESS:
				// Stores the typed credentials when remember is checked, or blanks them otherwise.
				// commit is synchronous, so storage finishes before the success callback runs.
				SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				boolean checked = mCheckCard.isChecked();
				editor.putString(SigninFragment.PREF_KEY_USERNAME, (checked ? mUsernameEditText.getText().toString() : ""));
				editor.putString(SigninFragment.PREF_KEY_PASSWORD, (checked ? mPasswordEditText.getText().toString() : ""));
				editor.putBoolean(SigninFragment.PREF_KEY_REMEMBER, checked);
				editor.commit();
				//on login succeeded...
				notifyOnSuccessCallback();
				break;


			case ClientSessionManager.EVENT_LOGINFAILURE:
				//on login failure...
				if ( object != null && object instanceof Integer )
				{
					final int code = (Integer)object;
					handleLoginFailure(code);
				}
				break;
		
			default:
				dismiss = false;
				break;
		}
		
		if ( dismiss && mProgressDialog != null && mProgressDialog.isShowing() ) mProgressDialog.dismiss();
	}

	private void notifyOnSuccessCallback() {
		if (successCallback != null) {
			successCallback.onSuccess();
		}
		
	}

	/**
	 * A code of -1 has its own message. Any other code is masked with 0xFFF0000 to keep its
	 * category bits, so 0x00230007 becomes 0x00230000 before the switch.
	 */
	public void handleLoginFailure(final int code) {
		
		if ( mAlertDialog != null ) { mAlertDialog.dismiss(); mAlertDialog = null; }
		
		if ( code == -1 ) {
			showDialog(R.string.payment_no_valid_account);
		} else {
			int alert = code & 0xFFF0000;
			switch (alert) {
			case Result._WRONG_API_VERSION:
				showDialog(R.string.new_version_required);
				break;
			case Result._WRONG_PASSWORD:
			case Result._FACEBOOK_WRONG_PASSWORD:
				showDialog(R.string.error_wrong_password);
				// A wrong password also ends the Facebook session, so a later attempt starts
				// fresh.
				mApp.getClientSessionManager().logoutFacebook();
				break;
			case Result._FACEBOOK_EMAIL_NOT_FOUND:
				prepareCreateAccountFromFacebook();
				break;
			case Result._FACEBOOK_EMAIL_EXISTS:
				facebookAskForPassword();
				break;
			default:
				showDialog(R.string.error_wrong_login_failed);
				break;
			}
		}
		if ( mAlertDialog != null ) mAlertDialog.show();
	}
	
	
/*********************** callback ********************************/
	public static interface SignInSuccessCallback{
		/**
		 * Invoked after a successful login, once the remember-me preferences have been written.
		 */
		public void onSuccess();
	}

	public Bundle saveSavedInstance() {
		// Always returns a fresh empty bundle; no form state is captured.
		return new Bundle();
	}
	
	public void loadSavedInstance(Bundle outInstance) {
		// Reruns all of the wiring; a non-null bundle skips the restore from preferences.
		this.initialize(outInstance);
	}
	
	public Bundle getSavedInstance() {
		return mSavedInstance;
	}

	public void setSavedInstance(Bundle savedInstanceState) {
		this.mSavedInstance= savedInstanceState;
	}

	
}
