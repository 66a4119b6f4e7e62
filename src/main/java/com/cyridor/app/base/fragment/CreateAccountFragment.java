/*
 * Collects sign-up details in a form, checks them on the device and posts them as a JSON register
 * request through a ClientService, reporting progress and server errors with toasts. onCreateView
 * binds the text fields, then onActivityCreated calls initialize, which sets up the app, client
 * and service references, wires the license link, country picker and confirm button, and fills
 * fields from an optional prefilled client in the arguments. Picking a country goes through
 * onCountrySelected, which stores the region code later used to parse the phone number. The
 * server's answer arrives in handleSuccess or handleFailure; on success a session is opened, the
 * saved login preferences are reset and the back stack is popped.
 */
package com.cyridor.app.base.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.CountrySelectionDialog;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.services.ClientService;
import com.cyridor.web.JSONResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class CreateAccountFragment extends Fragment implements JSONResponseListener, CountryListAdapter.CountrySelectionListener, HeaderStringHolder {
	/**
	 * Name of the private SharedPreferences file whose username, password and remember entries are
	 * reset after a successful registration.
	 */
	public static final String PREFS_NAME = "user";

	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_PASSWORD = "password";
	public static final String PREF_KEY_REMEMBER = "remember";

	/**
	 * Argument key holding a client serialized as a JSON string, read back by getPrefillClient.
	 */
	public static final String EXTRA_PREFILL_CLIENT = "prefill_client";
	public static final String EXTRA_FB_TOKEN = "fb_token";
	/**
	 * The pattern accepts lowercase letters only, so submit lowercases the address before matching
	 * and upper-case input still passes.
	 */
	private static final Pattern sRFC2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	private Button mConfirmButton;
	private TextView mLicenseTextView;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mPhonenumberEditText;
	private EditText mCountryEditText;
	private CheckBox mLicenseCheckBox;
	private EditText mPromoCodeEditText;
	private View mPromoCodeView;

	/**
	 * Set only by onCountrySelected; it is the region used to parse the phone number and is sent
	 * as the client's country.
	 */
	private String mCountryCode;
	private String mCountryName;

	private CountrySelectionDialog mCountrySelectionDialog;
	private ProgressDialog mSubmittingDialog;

	private CyriDorAppBase mApp;
	/**
	 * Bundle stored by setSavedInstance; onActivityCreated passes this to initialize instead of
	 * the framework's bundle.
	 */
	private Bundle mSavedInstance;
	private ClientService mClientService;

	/**
	 * Created in initialize and filled field by field in submit before being serialized into the
	 * request.
	 */
	private BaseClient mClient;

	/**
	 * Rebuilds a BaseClient from the EXTRA_PREFILL_CLIENT argument; returns null when the key is
	 * absent or the string is not valid JSON, and then no fields are prefilled.
	 */
	private BaseClient getPrefillClient(Bundle aArgs) {
		String pPrefill = aArgs.getString(EXTRA_PREFILL_CLIENT);
		if (pPrefill == null) {
			return null;
		}
		try {
			JSONObject pJSONClient = new JSONObject(pPrefill);
			BaseClient c = new BaseClient();
			c.fromJSON(pJSONClient);
			return c;
		} catch (JSONException aErr) {
			aErr.printStackTrace();
		}
		return null;
	}

	/**
	 * Puts the client, serialized to JSON, and the token into the arguments, so initialize
	 * prefills the form and submit adds the token to the request as fb_token.
	 */
	public static CreateAccountFragment newFacebookStubFragment(BaseClient aFBClient, String aFBToken) {
		Bundle pBundle = new Bundle();
		JSONObject pJSObj = aFBClient.toJSONObject();
		pBundle.putString(EXTRA_PREFILL_CLIENT, pJSObj.toString());
		pBundle.putString(EXTRA_FB_TOKEN, aFBToken);
		CreateAccountFragment pInstance = new CreateAccountFragment();
		pInstance.setArguments(pBundle);
		return pInstance;
	}

	/**
	 * Checks run in a fixed order and the first failure shows a toast and returns without sending:
	 * email pattern, password length, password match, first and last name lengths, country, phone
	 * number, license checkbox.
	 */
	private void submit()
	{
		mClient.mFirstName = mFirstNameEditText.getText().toString().trim();
		mClient.mLastName = mLastNameEditText.getText().toString().trim();
		mClient.mEmail = mEmailEditText.getText().toString().trim();
		mClient.mCountry = mCountryCode;
		
		if ( sRFC2822.matcher(mClient.mEmail.toLowerCase(Locale.ROOT)).matches() == false ) {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalid_email_address), Toast.LENGTH_SHORT).show();
			return;
		}

		String password = mPasswordEditText.getText().toString();
		String repeatPassword = mRepeatPasswordEditText.getText().toString();

		// Passwords shorter than 5 characters are rejected; the password is not trimmed, so spaces
		// count toward the length.
		if ( !validateField(password, 5, R.string.invalid_password_length) ) {
			return;
		}

		// compareTo returns 0 only for identical strings, so the repeat must match exactly,
		// including case.
		if ( password.compareTo(repeatPassword) != 0 ) {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalid_password_match), Toast.LENGTH_SHORT).show();
			return;
		}

		if ( !validateField(mClient.mFirstName, 2, R.string.invalid_firstname_length) ) {
			return;
		}

		if ( !validateField(mClient.mLastName, 2, R.string.invalid_lastname_length) ) {
			return;
		}

		String pCountry = mClient.mCountry;
		// A country must have been picked through onCountrySelected; with no selection
		// mCountryCode is null and this check returns before the phone parse uses it.
		if (pCountry == null || pCountry.length() < 2) {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalid_country), Toast.LENGTH_SHORT).show();
			return;
		}

		PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();

		try {
			// The typed number is read relative to the selected region and stored in E.164 form,
			// for example "(650) 253-0000" with region "US" becomes "+16502530000"; any parse
			// failure, including empty input, aborts with a toast.
			Phonenumber.PhoneNumber pNumber = pUtil.parse(mPhonenumberEditText.getText().toString(), mCountryCode.toUpperCase());
			mClient.mPhoneNumber = pUtil.format(pNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch(Exception aErr) {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
			aErr.printStackTrace();
			return;
		}

		if (mLicenseCheckBox.isChecked() == false) {
			Toast.makeText(getActivity(), getResources().getString(R.string.must_agree_to_the_license_agreement), Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			JSONObject pRequestJSON = new JSONObject();
			pRequestJSON.put("client", mClient.toJSONObject());

			// Arguments exist for the Facebook path created by newFacebookStubFragment, and the
			// token is added only when present there.
			Bundle pArgs = getArguments();
			if (pArgs != null) {
				String pFBToken = pArgs.getString(EXTRA_FB_TOKEN, null);
				if ( pFBToken != null ) {
					pRequestJSON.put("fb_token", pArgs.getString(EXTRA_FB_TOKEN));
				}
			}

			pRequestJSON.put("pwd", password);
			// Fixed protocol value sent with every register request.
			pRequestJSON.put("api", 3);

			pRequestJSON.put("tags", mApp.getClientSessionManager().getSessionJSONTags());
			
			// The voucher code is sent only for branded builds and only when the promo field is
			// visible and non-empty; initialize shows that field only for branded builds.
			if (CyriDorAppSettings.isBranded &&
				mPromoCodeEditText.getVisibility() == View.VISIBLE &&
				mPromoCodeEditText.getText().toString() != null &&
				mPromoCodeEditText.getText().toString().length() > 0) {
				pRequestJSON.put("voucher_code", mPromoCodeEditText.getText().toString());
			}
			
			// The answer arrives asynchronously in handleSuccess or handleFailure, with this
			// fragment as the listener.
			mClientService.postRegister(pRequestJSON, this, null);
		} catch (JSONException aErr) {
			aErr.printStackTrace();
		}

		// Kept in mSubmittingDialog so both response handlers can dismiss it.
		mSubmittingDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.Submitting_ppp), true);
	}

	/**
	 * Returns false and shows the message aMsgId when the field is shorter than aLength; a null
	 * field passes, and a message id of 0 suppresses the toast.
	 */
	private boolean validateField(String aField, int aLength, int aMsgId) {
		boolean pReturn = true;
		if (aField != null && aField.length() < aLength) {
			if ( aMsgId != 0 ) {
				Toast.makeText(getActivity(), getResources().getString(aMsgId), Toast.LENGTH_SHORT).show();
			}
			pReturn = false;
		}
		return pReturn;
	}

	/**
	 * Keeps only the bits selected by the 0xfff0000 mask, so lower detail bits in the server code
	 * do not change the match; any category not listed falls back to the unknown-error message.
	 */
	public Integer getRegisterError(int aErr) {
		switch (aErr & 0xfff0000) {
			case (Result._WRONG_API_VERSION):
				return R.string._error_wrong_api_version;

			//Register errors
			case (Result._USER_EXISTS):
				return R.string._error_user_exists; 

			case (Result._INVALID_EMAIL):
				return R.string._error_invalid_email;

			case (Result._INVALID_PASSWORD):
				return R.string._error_invalid_password;

			case (Result._INVALID_FIRSTNAME):
				return R.string._error_invalid_first_name;

			case (Result._INVALID_LASTNAME):
				return R.string._error_invalid_last_name;
		}
		return R.string._error_unknown;
	}

	public Bundle getSavedInstance() {
		return mSavedInstance;
	}

	/**
	 * Returns a new empty bundle; nothing from the form is put into it.
	 */
	public Bundle saveSavedInstance() {
		return new Bundle();
	}

	/**
	 * Returns at once when no activity is attached. The fields bound in onCreateView must exist
	 * before this runs, while the remaining views are looked up through the activity. Any
	 * exception is caught and printed, so a failure partway leaves the later listeners and prefill
	 * unset.
	 */
	public void initialize(Bundle aSavedInstance) {
		if ( getActivity() == null ) {
			return;
		}
		try {
			mApp = ((CyriDorAppBase) getActivity().getApplication());
			mClient = new BaseClient();
			mClientService = new ClientService(mApp.getNetErrorManager());

			mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mFirstNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mPhonenumberEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

			mLicenseTextView = (TextView) getActivity().findViewById(R.id.licenseTextView);
			mLicenseTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The license URL joins two string resources and appends the device language
					// as a lang query parameter, e.g. ending in "?lang=en".
					String pURL =  	getResources().getString(R.string.cyridor_url) +
							getResources().getString(R.string.passenger_license_path) +
							"?lang=" + Locale.getDefault().getLanguage();

					Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pURL));
					startActivity(pIntent);
					if( getResources().getBoolean(R.bool.view_animations) ) {
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			});

			// The dialog reports the user's pick back through onCountrySelected.
			mCountrySelectionDialog = CountrySelectionDialog.newInstance();
			mCountrySelectionDialog.setCallback(this);

			mCountryEditText = (EditText) getActivity().findViewById(R.id.countryEditText);
			mCountryEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View aView) {
					mCountrySelectionDialog.show(getFragmentManager(), "dialog");
				}
			});

			mLicenseCheckBox = (CheckBox) getActivity().findViewById(R.id.licenseCheckBox);

			mConfirmButton = (Button) getActivity().findViewById(R.id.fragment_create_account_confirm);
			mConfirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submit();
				}
			});

			mPromoCodeView.setVisibility(CyriDorAppSettings.isBranded ? View.VISIBLE : View.GONE);
			// Promo codes are forced to upper case as they are typed.
			mPromoCodeEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

			Bundle pPrefillFieldsArgs = getArguments();
			if (pPrefillFieldsArgs != null) {
				BaseClient pClient = getPrefillClient(pPrefillFieldsArgs);
				if (pClient != null) {
					mEmailEditText.setText(pClient.mEmail, TextView.BufferType.EDITABLE);
					mFirstNameEditText.setText(pClient.mFirstName, TextView.BufferType.EDITABLE);
					mLastNameEditText.setText(pClient.mLastName, TextView.BufferType.EDITABLE);
					mPhonenumberEditText.setText(pClient.mPhoneNumber, TextView.BufferType.EDITABLE);
					mCountryName = pClient.mCountry;
					if (pClient.mCountry != null && !pClient.mCountry.isEmpty()) {
						// The prefilled country, lowercased, is a key into
						// CountryUtils.mCountryMap; onCountrySelected is then called as if the
						// user had picked it, setting the code, label, phone prefix and flag.
						String pLabel = CountryUtils.mCountryMap.get( pClient.mCountry.toLowerCase() ).countryName;
						onCountrySelected(pClient.mCountry, pLabel);
					}
				}
			}

		} catch(Exception aErr) {
			aErr.printStackTrace();
		}
	}

	/**
	 * Stores the bundle and reruns initialize, which wires the listeners and applies the prefill
	 * again.
	 */
	public void loadSavedInstance(Bundle aSavedInstance) {
		this.setSavedInstance(aSavedInstance);

		initialize(aSavedInstance);
	}

	@Override
	public void onActivityCreated(Bundle aSavedInstance) {
		// initialize runs before the superclass call and gets the bundle from setSavedInstance
		// rather than aSavedInstance.
		initialize(getSavedInstance());
		super.onActivityCreated(aSavedInstance);
	}

	@Override
	public void onCountrySelected(String aCode, String aCountry) {
		mCountryName = aCountry;
		mCountryCode = aCode;

		mCountryEditText.setText(mCountryName);

		String pCountryPrefix = "";

		try {
			PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();
			// For region "NL" this gives "+31"; if the lookup throws, the prefix stays empty.
			pCountryPrefix = "+" + pUtil.getCountryCodeForRegion(mCountryCode.toUpperCase());
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		try {
			PhoneNumberUtil pUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber pNumber = pUtil.parse(mPhonenumberEditText.getText().toString(), mCountryCode.toUpperCase());
			String pPhoneNumber = pUtil.format(pNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

			pPhoneNumber = pPhoneNumber.replace(pCountryPrefix, "");

			mPhonenumberEditText.setText(pPhoneNumber);
		} catch(Exception aErr) {
			if (mPhonenumberEditText.getText().toString().length() < 4) {
				mPhonenumberEditText.setText(pCountryPrefix);
				Editable pEditable = mPhonenumberEditText.getText();
				Selection.setSelection(pEditable, pEditable.length());
			}
			aErr.printStackTrace();
		}
		ImageView pFlagImageView = (ImageView) getActivity().findViewById(R.id.countryImageView);
		try {
			InputStream ims = null;
			// The asset name uses the code as given, e.g. "flags/nl.png" for "nl"; a missing file
			// hides the flag view.
			ims = getActivity().getResources().getAssets().open("flags/" + mCountryCode + ".png");
			Bitmap d = BitmapFactory.decodeStream(ims);

			pFlagImageView.setImageBitmap(d);
			pFlagImageView.setVisibility(View.VISIBLE);
			ims.close();
		} catch(IOException aErr) {
			pFlagImageView.setVisibility(View.GONE);
			aErr.printStackTrace();
		}
		mCountrySelectionDialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstance) {
		// Binds the fields that submit and initialize read; the other views are found through the
		// activity in initialize.
		View pView = aInflater.inflate(R.layout.fragment_create_account, null);

		mEmailEditText = (EditText) pView.findViewById(R.id.emailEditText);
		mPasswordEditText = (EditText) pView.findViewById(R.id.passwordEditText);
		mRepeatPasswordEditText = (EditText) pView.findViewById(R.id.repeatPasswordEditText);
		mFirstNameEditText = (EditText) pView.findViewById(R.id.firstNameEditText);
		mLastNameEditText = (EditText) pView.findViewById(R.id.lastNameEditText);
		mPhonenumberEditText = (EditText) pView.findViewById(R.id.phoneNumberEditText);
		mPromoCodeEditText = (EditText) pView.findViewById(R.id.promoCodeEditText);
		mPromoCodeView = pView.findViewById(R.id.promoCodeView);

		return pView;
	}

	@Override
	public void handleSuccess(String aMethod, Object aTag, JSONObject aResponse) {

		// Responses are dispatched by method name, and only POST_REGISTER is handled.
		JSONClientInterface.Method pMethod = JSONClientInterface.Method.getFromName(aMethod);

		switch (pMethod) {

			case POST_REGISTER: {
				Toast.makeText(getActivity(), getResources().getString(R.string.clientservice_success_post_driversignup), Toast.LENGTH_SHORT).show();
				if (mSubmittingDialog != null ) {
					mSubmittingDialog.dismiss();
				}
				// The session must be created first because the SMS request below reads the id and
				// phone number from the session profile.
				mApp.getClientSessionManager().createSession(aResponse);

				//If this brand requires a phone number verification
				if( CyriDorAppSettings.isVerificationRequired ) {
					JSONObject pRequestJSON = new JSONObject();
					try {
						pRequestJSON.put("id", mApp.getClientSessionManager().getProfile().mId);
						pRequestJSON.put("phonenumber", mApp.getClientSessionManager().getProfile().mPhoneNumber);
					} catch(JSONException ex) {
						ex.printStackTrace();
					}
					mClientService.postRequestSMSCode(pRequestJSON, CreateAccountFragment.this, null);
				}

				// The saved username and password are blanked and remember is turned off; commit
				// writes them synchronously.
				SharedPreferences.Editor pEditor = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

				pEditor.putString(PREF_KEY_USERNAME, "");
				pEditor.putString(PREF_KEY_PASSWORD, "");
				pEditor.putBoolean(PREF_KEY_REMEMBER, false);
				pEditor.commit();

				((CyriDorBase) getActivity()).getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public int handleFailure(String aMethod, Object aTag, int aErr) {
		JSONClientInterface.Method pMethod = JSONClientInterface.Method.getFromName(aMethod);

		switch (pMethod) {

			case POST_REGISTER: {
				// The server code goes through getRegisterError for the message, and aErr is
				// returned unchanged.
				Toast.makeText(getActivity(), getResources().getString(getRegisterError(aErr)), Toast.LENGTH_SHORT).show();
				if (mSubmittingDialog != null ) {
					mSubmittingDialog.dismiss();
				}
			}
		}
		return aErr;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Relies on mApp having been set by initialize before the fragment detaches.
		if ( mApp.getClientSessionManager().isSessionOpen() == false ) {
			mApp.getClientSessionManager().logoutFacebook(); //Logout FB should the register fail/cancel
		}
	}

	public void setSavedInstance(Bundle aSavedInstance) {
		this.mSavedInstance = aSavedInstance;
	}

	@Override
	public int getHeader() {
		// The create-account string is the header shown for this fragment.
		return R.string.create_account;
	}
}
