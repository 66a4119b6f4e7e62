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
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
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

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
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
}
