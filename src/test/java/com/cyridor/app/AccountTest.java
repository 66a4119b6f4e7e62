/*
 * Drives the account flows end to end through the real screens under Robolectric. Each test seeds
 * accounts or Facebook tokens on the server with control() actions, starts BaseActivity, then taps
 * drawer rows, fills fields and clicks buttons by view id. Server replies arrive on network
 * threads, so waitFor runs the main looper until a toast, alert, screen or session state shows the
 * result. Every helper reads the activity field, so start() or startSignedIn() must run first. The
 * @After here runs before AppTest's own @After, which sees the destroyed activity and skips
 * destroying it again.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.dialog.FacebookConfirmDialogFragment;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.app.base.fragment.CreateAccountFragment;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.MyAccountFragment;
import com.cyridor.app.base.fragment.SigninFragment;
import com.cyridor.app.base.fragment.UpdateProfileFragment;
import com.cyridor.app.base.fragment.VerificationFragment;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-7: sign in, Facebook sign-in, forgot password, create account, verify phone, update profile, sign out. */
public class AccountTest extends AppTest {

	private static int run;
	/**
	 * Set only by start(); the helpers below dereference it and fail with a NullPointerException
	 * before then.
	 */
	private BaseActivity activity;
	/** Emails of this test's users: the stand-in outlives a test, so each test has its own. */
	private String ann, bob, cai;

	/** The user allowed location access when the map first asked (Robolectric never answers the request). */
	@Before
	public void allowLocation() {
		run++;
		ann = "ann" + run + "@example.com";
		bob = "bob" + run + "@example.com";
		cai = "cai" + run + "@example.com";
		// JUnit runs AppTest's @Before first, so the server settings file already exists when this
		// getApplication() creates the lazily loaded application.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private void start() {
		activity = startApp();
	}

	private CyriDorAppBase app() {
		// The cast holds only while the manifest's application class is a CyriDorAppBase.
		return (CyriDorAppBase) activity.getApplication();
	}

	private Fragment screen() {
		// The fragment most recently added to the container, so after one screen is pushed over
		// another this returns the pushed one.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps the drawer row titled with the given string, as a user would. */
	private void drawer(int title) {
		// Only rows currently laid out are children of the RecyclerView, so a row scrolled out of
		// view is not found and ends in the AssertionError below.
		RecyclerView list = activity.findViewById(R.id.drawer_recycler);
		String text = activity.getString(title);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.drawerItemText);
			if (t != null && text.contentEquals(t.getText())) {
				// The click goes to the row's drawerlistitem view, not the row root.
				list.getChildAt(i).findViewById(R.id.drawerlistitem).performClick();
				// Runs the posted fragment transaction, so callers can check screen() right after.
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + text);
	}

	/** A view of the screen on top (screens pushed over others share view ids with them). */
	private <T extends View> T view(int id) {
		// Throws a NullPointerException when the container holds no fragment or the fragment has
		// no view yet.
		return screen().getView().findViewById(id);
	}

	/**
	 * setText dispatches no key events and needs no looper run, which is why verifyPhoneRules
	 * sends a key event itself when it needs one.
	 */
	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private void click(int id) {
		// idle() runs only work already posted; a reply from the server still needs waitFor.
		view(id).performClick();
		idle();
	}

	/** The view of the dialog fragment shown under the given tag. */
	private View dialog(String tag) {
		// A ClassCastException if the tag names a fragment that is not a DialogFragment, and a
		// NullPointerException if no fragment has that tag.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** The message of the last alert shown (progress dialogs left out). */
	private static String alertMessage() {
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded or the spinner
		// shown during a request would be read instead of the outcome.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks newest first so the latest alert wins; null when no alert was shown, which
		// signInRules uses to prove no request ended in an error dialog.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
		return null;
	}

	/** Picks a country in the open country dialog, scrolling its list to the row. */
	private void pickCountry(String tag, String name) {
		RecyclerView list = dialog(tag).findViewById(R.id.dialog_country_selection_recycler);
		// Scrolling to the country's index in the adapter lays out its row; idle() then lets the
		// layout run before the children are searched.
		list.scrollToPosition(((CountryListAdapter) list.getAdapter()).getCountries().indexOf(name));
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.view_country_list_item_country_text)).getText())) {
				// The click goes to the card background view, not the row root.
				row.findViewById(R.id.view_country_list_item_card_background).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no country row " + name);
	}

	/** Fills the create-account form reached from the sign-in screen. */
	private void fillAccountForm(String email) {
		drawer(R.string.Sign_in);
		// The form opens from the sign-in screen's create-account button.
		click(R.id.fragment_user_login_create_account);
		assertTrue(screen() instanceof CreateAccountFragment);
		type(R.id.emailEditText, email);
		type(R.id.passwordEditText, "secret12");
		type(R.id.repeatPasswordEditText, "secret12");
		type(R.id.firstNameEditText, "Cai");
		type(R.id.lastNameEditText, "Dahl");
		// With Norway chosen, createAccountWithCountryPhoneAndPromoCode expects this typed number
		// to be stored as +4791234567.
		type(R.id.phoneNumberEditText, "912 34 567");
		click(R.id.countryEditText);
		// The country dialog is shown under the tag "dialog" here, whereas the profile screen uses
		// "COUNTRY_SELECT".
		pickCountry("dialog", "Norway");
		((CheckBox) view(R.id.licenseCheckBox)).setChecked(true);
	}

	/** Taps the button and returns the toast it gave. */
	private String toastOn(int button) {
		// Without the reset a toast from an earlier step could be returned as this button's.
		ShadowToast.reset();
		click(button);
		return ShadowToast.getTextOfLatestToast();
	}

	private String prefs(String key) {
		// The null default tells a key that was never written apart from one the app cleared to ""
		// (signInRules expects "").
		return RuntimeEnvironment.getApplication().getSharedPreferences(SigninFragment.PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	/** An account as the app makes them: the country is the list's lower-case code. */
	private static void seedAccount(String email, String password, boolean verified) {
		// Built by concatenation, so email and password must not contain quotes. The stored phone
		// +4791234567 with country "no" is what the profile screen later splits into "+47" and
		// "91234567".
		control("{\"action\":\"add_account\",\"username\":\"" + email + "\",\"password\":\"" + password
				+ "\",\"first_name\":\"Ann\",\"last_name\":\"Berg\",\"phone\":\"+4791234567\",\"country\":\"no\",\"verified\":" + verified + "}");
	}

	/** Starts the app with a saved login, as a returning user, and waits for its session. */
	private void startSignedIn(String email, String password) {
		// commit() writes synchronously, so the login is in place before start() lets the app read
		// it and sign in by itself.
		RuntimeEnvironment.getApplication().getSharedPreferences(SigninFragment.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(SigninFragment.PREF_KEY_USERNAME, email).putString(SigninFragment.PREF_KEY_PASSWORD, password).commit();
		start();
		// The sign-in completes only after a server reply, hence the wait.
		waitFor("sign-in", () -> app().getClientSessionManager().isSessionOpen());
	}

	/** Opens My account from the drawer and taps a row of its settings card. */
	private void myAccount(int row) {
		drawer(R.string.My_account);
		assertTrue(screen() instanceof MyAccountFragment);
		// Child 0 of this list is the settings card holding the sign-out and update rows.
		RecyclerView list = view(R.id.myaccount_recycler);
		// Only rows on the visible settings card can be tapped.
		list.getChildAt(0).findViewById(row).performClick();
		idle();
	}

	/** A brand that requires a verified phone: an unverified account is sent to verification at sign-in. */
	private void startUnverified(String email) {
		seedAccount(email, "secret12", false);
		// Creates the lazily loaded application, if it does not exist yet, before the flag below
		// is set rather than during start().
		RuntimeEnvironment.getApplication();
		// A static, so the setting lasts for the rest of the JVM's tests.
		CyriDorAppSettings.isVerificationRequired = true;
		startSignedIn(email, "secret12");
		assertTrue(screen() instanceof VerificationFragment);
	}

	private String activationCode(String email) {
		// Keeps only the digits captured from "code"; a reply such as {"ok":true,"code":"4821"}
		// yields 4821, and a reply without a code field comes back unchanged.
		return control("{\"action\":\"activation_code\",\"username\":\"" + email + "\"}").replaceAll(".*\"code\":\"(\\d*)\".*", "$1");
	}

	/**
	 * The user finished Facebook's login with this token: Facebook's service can't be reached, so the
	 * SDK's session is opened with the token as the login would open it, and the app takes it from there.
	 */
	private void facebookLogin(String token) {
		// The token expires an hour ahead (3600_000 ms), so the SDK does not treat it as expired;
		// no callback is passed, so the app learns of the session only through its own session
		// listeners.
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken(token,
				new Date(System.currentTimeMillis() + 3600_000L), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				Arrays.asList("public_profile", "email")), null);
		// Lets the SDK's session state change reach the app before the caller waits.
		idle();
	}

	/**
	 * Ends the app, and what the Facebook SDK keeps in statics (its active session, its context and,
	 * through LocalBroadcastManager, the activities' listeners), which would outlive the test.
	 */
	@After
	public void stop() throws ReflectiveOperationException {
		// Closed while the activity still exists, and the looper idled, so the app's session
		// listeners react now rather than in the next test.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close();
			idle();
		}
		if (controller != null)
			controller.pause().stop().destroy();
		Session.setActiveSession(null);
		// Nulling the statics stops the next test from reusing this test's context and broadcast
		// receivers.
		Field context = Session.class.getDeclaredField("staticContext");
		context.setAccessible(true);
		context.set(null, null);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	private static void addFacebook(String token, String email) {
		// The profile here is what the Facebook test checks on the prefilled form: phone
		// +4741234567 shows as 41234567 and country "no" as Norway.
		control("{\"action\":\"add_facebook\",\"token\":\"" + token + "\",\"email\":\"" + email
				+ "\",\"first_name\":\"Cai\",\"last_name\":\"Dahl\",\"phone\":\"+4741234567\",\"country\":\"no\"}");
	}

	private void signIn(String email, String password) {
		drawer(R.string.Sign_in);
		assertTrue(screen() instanceof SigninFragment);
		type(R.id.emailEditText, email);
		type(R.id.passwordEditText, password);
		// On the sign-in screen the view with id createAccountButton sends the sign-in; callers
		// wait for its reply themselves.
		click(R.id.createAccountButton);
	}

	@Test
	public void signInFromDrawerRemembersLoginAndLoadsCards() {
		// An account with one stored card, so the card list can be checked after sign-in.
		control("{\"action\":\"add_account\",\"username\":\"" + ann + "\",\"password\":\"secret12\",\"first_name\":\"Ann\",\"last_name\":\"Berg\""
				+ ",\"cards\":[{\"processor\":3,\"masked_number\":\"**** **** **** 4242\",\"brand\":\"visa\"}]}");
		start();
		signIn(ann, "secret12");
		// Cards load by a request after the sign-in, so both conditions are awaited together.
		waitFor("sign-in and cards", () -> screen() instanceof MapSearchFragment && app().getPaymentManager().getRegisteredCards().size() == 1);
		assertTrue(app().getClientSessionManager().isSessionOpen());
		assertEquals("**** **** **** 4242", app().getPaymentManager().getRegisteredCards().get(0).masked_number);
		// The login is saved because remember-me starts checked on the sign-in screen.
		assertEquals(ann, prefs(SigninFragment.PREF_KEY_USERNAME));
		assertEquals("secret12", prefs(SigninFragment.PREF_KEY_PASSWORD));
	}

	@Test
	public void signInRules() {
		seedAccount(ann, "secret12", true);
		start();
		// empty fields: told so, nothing sent
		signIn("", "");
		// Both missing fields are reported in one toast, joined by a newline.
		assertEquals(activity.getString(R.string.must_enter_email) + "\n" + activity.getString(R.string.must_enter_password), ShadowToast.getTextOfLatestToast());
		assertEquals(null, alertMessage());
		// wrong password: the server's WRONG_PASSWORD shown, the failed login logged
		type(R.id.emailEditText, ann);
		type(R.id.passwordEditText, "wrong");
		click(R.id.createAccountButton);
		waitFor("wrong password", () -> alertMessage() != null);
		assertEquals(activity.getString(R.string.error_wrong_password), alertMessage());
		// The failed attempt is logged under the tag "Answers" with method=email and success=false
		// at the end of the message.
		assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.endsWith("method=email success=false"));
		// unknown user: a plain failure
		type(R.id.emailEditText, bob);
		click(R.id.createAccountButton);
		waitFor("unknown user", () -> activity.getString(R.string.error_wrong_login_failed).equals(alertMessage()));
		// remember me off: the login is not kept
		type(R.id.emailEditText, ann);
		type(R.id.passwordEditText, "secret12");
		// Unchecks remember-me, so a successful sign-in stores empty strings in place of the
		// login.
		click(R.id.fragment_user_login_remember_me);
		click(R.id.createAccountButton);
		waitFor("sign-in", () -> app().getClientSessionManager().isSessionOpen());
		assertEquals("", prefs(SigninFragment.PREF_KEY_USERNAME));
		assertEquals("", prefs(SigninFragment.PREF_KEY_PASSWORD));
	}

	/** Sends an email from the forgot-password dialog of the sign-in screen. */
	private void forgotPassword(String email) {
		click(R.id.forgotPasswordButton);
		((EditText) dialog("dialog").findViewById(R.id.dialog_forgot_password_email)).setText(email);
		// The forgot-password dialog is shown under the tag "dialog".
		dialog("dialog").findViewById(R.id.dialog_forgot_password_ok_button).performClick();
		idle();
	}

	@Test
	public void forgotPasswordSendsResetCode() {
		seedAccount(ann, "secret12", true);
		start();
		drawer(R.string.Sign_in);
		forgotPassword(ann);
		waitFor("reset requested", () -> activity.getString(R.string._request_password_reset_success).equals(alertMessage()));
		// The server now holds a six-digit reset code for the account.
		assertTrue(control("{\"action\":\"reset_code\",\"username\":\"" + ann + "\"}").matches(".*\"code\":\"\\d{6}\".*"));
	}

	@Test
	public void forgotPasswordRules() {
		start();
		drawer(R.string.Sign_in);
		// an invalid address is refused before sending; an unknown one fails at the server
		forgotPassword("not-an-address");
		assertEquals(activity.getString(R.string.invalid_email_address), alertMessage());
		forgotPassword("nobody@example.com");
		waitFor("reset refused", () -> activity.getString(R.string.request_password_reset_fail).equals(alertMessage()));
	}

	@Test
	public void createAccountWithCountryPhoneAndPromoCode() {
		start();
		fillAccountForm(cai);
		assertEquals("Norway", ((EditText) view(R.id.countryEditText)).getText().toString());
		type(R.id.promoCodeEditText, "welcome50");
		click(R.id.fragment_create_account_confirm);
		waitFor("account created", () -> app().getClientSessionManager().isSessionOpen()
				&& app().getClientSessionManager().getVoucherManager().getVoucherCount() == 1);
		assertEquals(activity.getString(R.string.clientservice_success_post_driversignup), ShadowToast.getTextOfLatestToast());
		// The typed number joined with Norway's country code: "912 34 567" becomes +4791234567.
		assertEquals("+4791234567", app().getClientSessionManager().getProfile().mPhoneNumber);
		assertEquals("no", app().getClientSessionManager().getProfile().mCountry);
		assertTrue(screen() instanceof MapSearchFragment);
	}

	@Test
	public void createAccountRules() {
		seedAccount(ann, "secret12", true);
		start();
		// Each rule is broken in turn, in the order the form checks them, with the earlier fields
		// fixed each time.
		fillAccountForm("ann@");
		int confirm = R.id.fragment_create_account_confirm;
		// each field is checked before anything is sent
		assertEquals(activity.getString(R.string.invalid_email_address), toastOn(confirm));
		type(R.id.emailEditText, ann);
		type(R.id.passwordEditText, "abcd");
		type(R.id.repeatPasswordEditText, "abcd");
		// A four-character password fails the length check; the five-character "abcde" below
		// passes it.
		assertEquals(activity.getString(R.string.invalid_password_length), toastOn(confirm));
		type(R.id.repeatPasswordEditText, "abcde");
		// "abcdE" and "abcde" differ only in case, and the mismatch toast shows the comparison is
		// case-sensitive.
		type(R.id.passwordEditText, "abcdE");
		assertEquals(activity.getString(R.string.invalid_password_match), toastOn(confirm));
		type(R.id.passwordEditText, "abcde");
		type(R.id.phoneNumberEditText, "call me");
		assertEquals(activity.getString(R.string.invalid_phone_number), toastOn(confirm));
		type(R.id.phoneNumberEditText, "912 34 567");
		((CheckBox) view(R.id.licenseCheckBox)).setChecked(false);
		assertEquals(activity.getString(R.string.must_agree_to_the_license_agreement), toastOn(confirm));
		// the server refuses a taken email, shown as the code says
		((CheckBox) view(R.id.licenseCheckBox)).setChecked(true);
		// Every local check now passes, so the request is sent and the server refuses ann's
		// existing email.
		click(confirm);
		waitFor("user exists", () -> activity.getString(R.string._error_user_exists).equals(ShadowToast.getTextOfLatestToast()));
		// A refused sign-up leaves the user on the form.
		assertTrue(screen() instanceof CreateAccountFragment);
	}

	@Test
	public void signOutFromMyAccount() {
		seedAccount(ann, "secret12", true);
		startSignedIn(ann, "secret12");
		myAccount(R.id.signOutLayout);
		// "No" keeps the session open; "yes" below closes it and returns to the sign-in screen.
		dialog("dialog").findViewById(R.id.dialog_custom_no_button).performClick();
		idle();
		assertTrue(app().getClientSessionManager().isSessionOpen());
		myAccount(R.id.signOutLayout);
		dialog("dialog").findViewById(R.id.dialog_custom_yes_button).performClick();
		idle();
		assertFalse(app().getClientSessionManager().isSessionOpen());
		assertTrue(screen() instanceof SigninFragment);
	}

	@Test
	public void updateProfileFromMyAccount() {
		seedAccount(ann, "secret12", true);
		startSignedIn(ann, "secret12");
		myAccount(R.id.updateAccountLayout);
		assertTrue(screen() instanceof UpdateProfileFragment);
		// The stored +4791234567 is split into the country code field and the local number.
		assertEquals("91234567", ((EditText) view(R.id.phoneNumberEditText)).getText().toString());
		assertEquals("+47", ((EditText) view(R.id.phoneNumberCodeEditText)).getText().toString());
		type(R.id.lastNameEditText, "Holm");
		click(R.id.countryEditText);
		pickCountry("COUNTRY_SELECT", "Sweden");
		// With Sweden chosen the leading 0 is dropped: "070 123 45 67" becomes +46701234567, as
		// asserted below.
		type(R.id.phoneNumberEditText, "070 123 45 67");
		click(R.id.submitButton);
		waitFor("profile updated", () -> activity.getString(R.string.clientservice_success_post_profileupdate).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Holm", app().getClientSessionManager().getProfile().mLastName);
		assertEquals("+46701234567", app().getClientSessionManager().getProfile().mPhoneNumber);
		assertEquals("se", app().getClientSessionManager().getProfile().mCountry);
	}

	@Test
	public void updateProfileRules() {
		seedAccount(ann, "secret12", true);
		// bob exists only so that his email is already taken when ann tries to switch to it.
		seedAccount(bob, "secret12", true);
		startSignedIn(ann, "secret12");
		myAccount(R.id.updateAccountLayout);
		type(R.id.emailEditText, "ann@");
		assertEquals(activity.getString(R.string.invalid_email_address), toastOn(R.id.submitButton));
		type(R.id.emailEditText, ann);
		// A one-letter first name fails the length check.
		type(R.id.firstNameEditText, "A");
		assertEquals(activity.getString(R.string.invalid_firstname_length), toastOn(R.id.submitButton));
		type(R.id.firstNameEditText, "Ann");
		type(R.id.phoneNumberEditText, "call me");
		assertEquals(activity.getString(R.string.invalid_phone_number), toastOn(R.id.submitButton));
		// another account's email: the server refuses it
		type(R.id.phoneNumberEditText, "91234567");
		type(R.id.emailEditText, bob);
		click(R.id.submitButton);
		waitFor("refused", () -> activity.getString(R.string.clientservice_error_post_profileupdate).equals(ShadowToast.getTextOfLatestToast()));
		// The refused update leaves the profile's email unchanged.
		assertEquals(ann, app().getClientSessionManager().getProfile().mEmail);
	}

	@Test
	public void verifyPhoneWithTextedCode() {
		startUnverified(ann);
		assertEquals("91234567", ((EditText) view(R.id.activity_verification_phone_edit_text)).getText().toString());
		click(R.id.activity_verification_phone_ok_button);
		waitFor("code sent", () -> activity.getString(R.string.new_code_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
		// resend, once confirmed, texts a new code: the one to enter
		ShadowToast.reset();
		click(R.id.fragment_verification_request_new_code);
		// Resend asks for confirmation first, so the alert's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("code resent", () -> activity.getString(R.string.new_code_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
		// The latest code on the server is the one from the resend.
		type(R.id.activity_verification_code_edit_text, activationCode(ann));
		click(R.id.fragment_verification_ok_button);
		waitFor("verified", () -> activity.getString(R.string.number_has_been_verified).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BaseClient.VerificationStatus.verified, app().getClientSessionManager().getProfile().mPhoneStatus);
		// Once the phone is verified, the booking row leads to the map screen.
		drawer(R.string.Make_booking);
		assertTrue(screen() instanceof MapSearchFragment);
	}

	@Test
	public void verifyPhoneAfterChangingNumber() {
		startUnverified(ann);
		click(R.id.activity_verification_phone_ok_button);
		// The change-number link opens the profile screen.
		click(R.id.fragment_verification_change_number);
		assertTrue(screen() instanceof UpdateProfileFragment);
		type(R.id.phoneNumberEditText, "41234567");
		click(R.id.submitButton);
		// the saved number, unverified again, opens a fresh verification screen
		waitFor("number changed", () -> screen() instanceof VerificationFragment && view(R.id.activity_verification_phone_linear_layout).isShown());
		assertEquals("+4741234567", ((TextView) view(R.id.activity_verification_phone_number_text_view)).getText().toString());
		ShadowToast.reset();
		click(R.id.activity_verification_phone_ok_button);
		waitFor("code sent", () -> activity.getString(R.string.new_code_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
		// The server's outbox of sent texts shows the code went to the changed number.
		assertTrue(control("{\"action\":\"outbox\"}").contains("\"to\":\"+4741234567\",\"text\":\"activation code for " + ann));
	}

	@Test
	public void verifyPhoneWithANumberTypedOnTheVerificationScreen() {
		startUnverified(ann);
		// typed on a soft keyboard, which sends no key events
		type(R.id.activity_verification_phone_edit_text, "41234567");
		click(R.id.activity_verification_phone_ok_button);
		waitFor("code sent", () -> activity.getString(R.string.new_code_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("+4741234567", app().getClientSessionManager().getProfile().mPhoneNumber);
		assertTrue(control("{\"action\":\"outbox\"}").contains("\"to\":\"+4741234567\",\"text\":\"activation code for " + ann));
	}

	@Test
	public void verifyPhoneRules() {
		startUnverified(ann);
		// an edited number is checked by libphonenumber before it is saved
		type(R.id.activity_verification_phone_edit_text, "call me");
		// The key event marks the field as edited, so the typed number is checked rather than the
		// saved one being used.
		view(R.id.activity_verification_phone_edit_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		assertEquals(activity.getString(R.string.invalid_phone_number), toastOn(R.id.activity_verification_phone_ok_button));
		assertTrue(view(R.id.activity_verification_phone_linear_layout).isShown());
		type(R.id.activity_verification_phone_edit_text, "91234567");
		click(R.id.activity_verification_phone_ok_button);
		waitFor("code sent", () -> activity.getString(R.string.new_code_has_been_sent).equals(ShadowToast.getTextOfLatestToast()));
		// a code must have four digits; a wrong one is refused by the server
		type(R.id.activity_verification_code_edit_text, "12");
		assertEquals(activity.getString(R.string.error_code_should_be_four_digits), toastOn(R.id.fragment_verification_ok_button));
		String code = activationCode(ann);
		// Picks a code that cannot match the real one: 1111 when the server's code is 0000, else
		// 0000.
		type(R.id.activity_verification_code_edit_text, code.equals("0000") ? "1111" : "0000");
		click(R.id.fragment_verification_ok_button);
		waitFor("wrong code", () -> activity.getString(R.string.error_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BaseClient.VerificationStatus.unverified, app().getClientSessionManager().getProfile().mPhoneStatus);
	}

	@Test
	public void facebookSignInCreatesLinkedAccount() {
		// The token is per test through cai, so a Facebook account linked in an earlier test is
		// not found here.
		addFacebook("fb-" + cai, cai);
		start();
		drawer(R.string.Sign_in);
		facebookLogin("fb-" + cai);
		// no account for this Facebook user: the form comes prefilled from Facebook's profile
		waitFor("prefilled form", () -> screen() instanceof CreateAccountFragment);
		assertEquals(cai, ((EditText) view(R.id.emailEditText)).getText().toString());
		assertEquals("Norway", ((EditText) view(R.id.countryEditText)).getText().toString());
		assertEquals("41234567", ((EditText) view(R.id.phoneNumberEditText)).getText().toString());
		type(R.id.passwordEditText, "secret12");
		type(R.id.repeatPasswordEditText, "secret12");
		((CheckBox) view(R.id.licenseCheckBox)).setChecked(true);
		click(R.id.fragment_create_account_confirm);
		waitFor("account created", () -> app().getClientSessionManager().isSessionOpen());
		// the account is linked: signing in with Facebook again opens it
		app().getClientSessionManager().logout();
		idle();
		facebookLogin("fb-" + cai);
		waitFor("facebook sign-in", () -> app().getClientSessionManager().isSessionOpen());
		assertEquals(cai, app().getClientSessionManager().getProfile().mEmail);
	}

	@Test
	public void facebookSignInLinksExistingAccount() {
		seedAccount(ann, "secret12", true);
		addFacebook("fb-" + ann, ann);
		start();
		drawer(R.string.Sign_in);
		// an account has this email: its password is asked to link it; a wrong one is refused
		for (String password : new String[] { "wrong", "secret12" }) {
			facebookLogin("fb-" + ann);
			waitFor("password asked", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FacebookConfirmDialogFragment);
			((EditText) dialog("dialog").findViewById(R.id.dialog_facebook_confirm_password)).setText(password);
			// The confirm dialog's button has the id dialog_forgot_password_ok_button.
			dialog("dialog").findViewById(R.id.dialog_forgot_password_ok_button).performClick();
			idle();
			if (password.equals("wrong")) {
				waitFor("refused", () -> activity.getString(R.string.error_wrong_password).equals(alertMessage()));
				// After the refusal the active Facebook session is null, so the second pass has to
				// log in again.
				assertEquals(null, Session.getActiveSession());
			}
		}
		waitFor("linked sign-in", () -> app().getClientSessionManager().isSessionOpen());
		assertEquals(ann, app().getClientSessionManager().getProfile().mEmail);
	}
}
