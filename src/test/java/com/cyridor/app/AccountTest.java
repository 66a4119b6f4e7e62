package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.app.base.fragment.CreateAccountFragment;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.SigninFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-7: sign in, Facebook sign-in, forgot password, create account, verify phone, update profile, sign out. */
public class AccountTest extends AppTest {

	private BaseActivity activity;

	/** The user allowed location access when the map first asked (Robolectric never answers the request). */
	@Before
	public void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private CyriDorAppBase app() {
		return (CyriDorAppBase) activity.getApplication();
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps the drawer row titled with the given string, as a user would. */
	private void drawer(int title) {
		RecyclerView list = activity.findViewById(R.id.drawer_recycler);
		String text = activity.getString(title);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.drawerItemText);
			if (t != null && text.contentEquals(t.getText())) {
				list.getChildAt(i).findViewById(R.id.drawerlistitem).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + text);
	}

	/** A view of the screen on top (screens pushed over others share view ids with them). */
	private <T extends View> T view(int id) {
		return screen().getView().findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/** The view of the dialog fragment shown under the given tag. */
	private View dialog(String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	/** Picks a country in the open country dialog, scrolling its list to the row. */
	private void pickCountry(String name) {
		RecyclerView list = dialog("dialog").findViewById(R.id.dialog_country_selection_recycler);
		list.scrollToPosition(((CountryListAdapter) list.getAdapter()).getCountries().indexOf(name));
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.view_country_list_item_country_text)).getText())) {
				row.findViewById(R.id.view_country_list_item_card_background).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no country row " + name);
	}

	/** Fills the create-account form reached from the sign-in screen. */
	private void fillAccountForm(String email, String password, String country, String phone) {
		drawer(R.string.Sign_in);
		click(R.id.fragment_user_login_create_account);
		assertTrue(screen() instanceof CreateAccountFragment);
		type(R.id.emailEditText, email);
		type(R.id.passwordEditText, password);
		type(R.id.repeatPasswordEditText, password);
		type(R.id.firstNameEditText, "Cai");
		type(R.id.lastNameEditText, "Dahl");
		type(R.id.phoneNumberEditText, phone);
		click(R.id.countryEditText);
		pickCountry(country);
		((CheckBox) view(R.id.licenseCheckBox)).setChecked(true);
	}

	/** Taps the button and returns the toast it gave. */
	private String toastOn(int button) {
		ShadowToast.reset();
		click(button);
		return ShadowToast.getTextOfLatestToast();
	}

	private String prefs(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SigninFragment.PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	private void signIn(String email, String password) {
		drawer(R.string.Sign_in);
		assertTrue(screen() instanceof SigninFragment);
		type(R.id.emailEditText, email);
		type(R.id.passwordEditText, password);
		click(R.id.createAccountButton);
	}

	@Test
	public void signInFromDrawerRemembersLoginAndLoadsCards() {
		control("{\"action\":\"add_account\",\"username\":\"ann@example.com\",\"password\":\"secret12\",\"first_name\":\"Ann\",\"last_name\":\"Berg\""
				+ ",\"cards\":[{\"processor\":3,\"masked_number\":\"**** **** **** 4242\",\"brand\":\"visa\"}]}");
		activity = startApp();
		signIn("ann@example.com", "secret12");
		waitFor("sign-in and cards", () -> screen() instanceof MapSearchFragment && app().getPaymentManager().getRegisteredCards().size() == 1);
		assertTrue(app().getClientSessionManager().isSessionOpen());
		assertEquals("**** **** **** 4242", app().getPaymentManager().getRegisteredCards().get(0).masked_number);
		assertEquals("ann@example.com", prefs(SigninFragment.PREF_KEY_USERNAME));
		assertEquals("secret12", prefs(SigninFragment.PREF_KEY_PASSWORD));
	}

	@Test
	public void signInRules() {
		addAccount("ann@example.com", "secret12");
		activity = startApp();
		// empty fields: told so, nothing sent
		signIn("", "");
		assertEquals(activity.getString(R.string.must_enter_email) + "\n" + activity.getString(R.string.must_enter_password), ShadowToast.getTextOfLatestToast());
		assertEquals(null, alertMessage());
		// wrong password: the server's WRONG_PASSWORD shown, the failed login logged
		type(R.id.emailEditText, "ann@example.com");
		type(R.id.passwordEditText, "wrong");
		click(R.id.createAccountButton);
		waitFor("wrong password", () -> alertMessage() != null);
		assertEquals(activity.getString(R.string.error_wrong_password), alertMessage());
		assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.endsWith("method=email success=false"));
		// unknown user: a plain failure
		type(R.id.emailEditText, "bob@example.com");
		click(R.id.createAccountButton);
		waitFor("unknown user", () -> activity.getString(R.string.error_wrong_login_failed).equals(alertMessage()));
		// remember me off: the login is not kept
		type(R.id.emailEditText, "ann@example.com");
		type(R.id.passwordEditText, "secret12");
		click(R.id.fragment_user_login_remember_me);
		click(R.id.createAccountButton);
		waitFor("sign-in", () -> app().getClientSessionManager().isSessionOpen());
		assertEquals("", prefs(SigninFragment.PREF_KEY_USERNAME));
		assertEquals("", prefs(SigninFragment.PREF_KEY_PASSWORD));
	}

	@Test
	public void forgotPasswordSendsResetCode() {
		addAccount("ann@example.com", "secret12");
		activity = startApp();
		drawer(R.string.Sign_in);
		click(R.id.forgotPasswordButton);
		((EditText) dialog("dialog").findViewById(R.id.dialog_forgot_password_email)).setText("ann@example.com");
		dialog("dialog").findViewById(R.id.dialog_forgot_password_ok_button).performClick();
		waitFor("reset requested", () -> activity.getString(R.string._request_password_reset_success).equals(alertMessage()));
		assertTrue(control("{\"action\":\"reset_code\",\"username\":\"ann@example.com\"}").matches(".*\"code\":\"\\d{6}\".*"));
	}

	@Test
	public void forgotPasswordRules() {
		activity = startApp();
		drawer(R.string.Sign_in);
		// an invalid address is refused before sending; an unknown one fails at the server
		for (String email : new String[] { "not-an-address", "nobody@example.com" }) {
			click(R.id.forgotPasswordButton);
			((EditText) dialog("dialog").findViewById(R.id.dialog_forgot_password_email)).setText(email);
			dialog("dialog").findViewById(R.id.dialog_forgot_password_ok_button).performClick();
			idle();
		}
		assertEquals(activity.getString(R.string.invalid_email_address), ((TextView) ShadowAlertDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog).findFirst().get().findViewById(android.R.id.message)).getText().toString());
		waitFor("reset refused", () -> activity.getString(R.string.request_password_reset_fail).equals(alertMessage()));
	}

	@Test
	public void createAccountWithCountryPhoneAndPromoCode() {
		activity = startApp();
		fillAccountForm("cai@example.com", "secret12", "Norway", "912 34 567");
		assertEquals("Norway", ((EditText) view(R.id.countryEditText)).getText().toString());
		type(R.id.promoCodeEditText, "welcome50");
		click(R.id.fragment_create_account_confirm);
		waitFor("account created", () -> app().getClientSessionManager().isSessionOpen()
				&& app().getClientSessionManager().getVoucherManager().getVoucherCount() == 1);
		assertEquals(activity.getString(R.string.clientservice_success_post_driversignup), ShadowToast.getTextOfLatestToast());
		assertEquals("+4791234567", app().getClientSessionManager().getProfile().mPhoneNumber);
		assertEquals("no", app().getClientSessionManager().getProfile().mCountry);
		assertTrue(screen() instanceof MapSearchFragment);
	}

	@Test
	public void createAccountRules() {
		addAccount("ann@example.com", "secret12");
		activity = startApp();
		fillAccountForm("ann@", "secret12", "Norway", "912 34 567");
		int confirm = R.id.fragment_create_account_confirm;
		// each field is checked before anything is sent
		assertEquals(activity.getString(R.string.invalid_email_address), toastOn(confirm));
		type(R.id.emailEditText, "ann@example.com");
		type(R.id.passwordEditText, "abcd");
		type(R.id.repeatPasswordEditText, "abcd");
		assertEquals(activity.getString(R.string.invalid_password_length), toastOn(confirm));
		type(R.id.repeatPasswordEditText, "abcde");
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
		click(confirm);
		waitFor("user exists", () -> activity.getString(R.string._error_user_exists).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen() instanceof CreateAccountFragment);
	}
}
