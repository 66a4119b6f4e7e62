package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.cardpay.activity.CardPayActivity;
import com.cyridor.app.base.fragment.PaymentPaymentMethodDialogFragment;
import com.cyridor.app.base.fragment.PaymentRegisterCardDialogFragment;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.oppwa.mobile.connect.service.ConnectService;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 22, 33, 34: card registration, removal, the card payments list and the card-pay flow. */
public class PaymentTest extends AppTest {
	@After
	public void stripeAgain() {
		control("{\"action\":\"set_processor\",\"processor\":3}");
	}

	private String user;

	/** A new account each time: the stand-in server outlives a test. */
	private String newAccount() {
		user = "pay" + System.nanoTime() + "@example.com";
		addAccount(user, "secret12");
		return user;
	}

	/** A request of the passenger's from another device (as a session of its own), to seed the stand-in. */
	private String asPassenger(String service, String method, String data) {
		try {
			String cookie = null;
			String reply = null;
			for (String[] call : new String[][] { { "user", "login", "{\"email\":\"" + user + "\",\"pwd\":\"secret12\",\"api\":3}" }, { service, method, data } }) {
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort() + "/TaxiServer/" + call[0]).openConnection();
				c.setDoOutput(true);
				if (cookie != null)
					c.setRequestProperty("Cookie", cookie);
				c.getOutputStream().write(("{\"method\":\"" + call[1] + "\",\"data\":" + call[2] + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
				reply = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				if (cookie == null)
					cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			assertTrue(reply, reply.contains("\"retcode\":0"));
			return reply;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A closed booking of the passenger's, a card-pay request for it from the driver's terminal and, but
	 * for status 2, its outcome. Returns the job id.
	 */
	private long cardPayJob(long amount, int status) {
		try {
			JsonNode job = new ObjectMapper().readTree(asPassenger("booker", "addjob", "{\"job\":{\"company_id\":101,\"extra\":{\"tags\":{\"pidx\":1}},"
					+ "\"route\":{\"from\":{\"lat\":59.9127,\"lon\":10.7461},\"from_text\":\"Karl Johans gate 1\",\"to\":{\"lat\":59.9226,\"lon\":10.758},\"to_text\":\"Thorvald Meyers gate 50\"}}}"));
			long id = job.path("data").path("job").path("id").asLong();
			for (String action : new String[] { "assign", "pickup", "close", "cardpay_request" })
				control("{\"action\":\"" + action + "\",\"job_id\":" + id + ",\"amount\":" + amount + "}");
			if (status != 2)
				control("{\"action\":\"cardpay_result\",\"job_id\":" + id + ",\"status\":" + status + "}");
			return id;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The card-pay screen the app started last, if any (other activities it started are passed over). */
	private static android.content.Intent cardPayStarted() {
		android.content.Intent found = null;
		for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(CardPayActivity.class.getName()))
				found = i;
			else
				System.out.println("[test] also started: " + i);
		return found;
	}

	private BaseActivity signedIn() {
		if (user == null)
			newAccount();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, user)
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		BaseActivity activity = startApp();
		CyriDorAppBase app = (CyriDorAppBase) activity.getApplication();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
		return activity;
	}

	private static CyriDorAppBase app(BaseActivity a) {
		return (CyriDorAppBase) a.getApplication();
	}

	private static Fragment current(BaseActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * What the map screen does once a pickup is picked (job 8): the pickup becomes the booking's and the
	 * booking flow is pushed; the providers come with their card-pay processor.
	 */
	private static void bookFrom(BaseActivity a, double lon, int processor) {
		app(a).getBookingManager().setRidePointFrom(new CustomLocation("Karl Johans gate 1, Oslo", new Coords(lon, 59.9127)));
		if (!(current(a) instanceof BookingFlowFragmentNew))
			((CyriDorBase) a).addFragment(BookingFlowFragmentNew.newInstance());
		waitFor("providers with processor " + processor, () -> current(a) instanceof BookingFlowFragmentNew
				&& app(a).getBookingManager().getProviderListItem() != null
				&& app(a).getBookingManager().getProviderListItem().mCardPayProcessor == processor);
	}

	/**
	 * The payment-method list the booking flow's payment dialog opens (job 20), its "pay with card" row
	 * with no card registered, and the card typed into the dialog that row opens.
	 */
	private static PaymentRegisterCardDialogFragment typeCard(BaseActivity a, String number, String expiry) {
		PaymentPaymentMethodDialogFragment.newInstance().show(a.getSupportFragmentManager(), "PaymentPaymentMethodDialogFragment");
		idle();
		PaymentPaymentMethodDialogFragment methods = (PaymentPaymentMethodDialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaymentPaymentMethodDialogFragment");
		View row = withText(methods.getView(), a.getString(R.string.payment_pay_with_card));
		((View) row.getParent().getParent()).performClick();
		idle();
		PaymentRegisterCardDialogFragment dialog = (PaymentRegisterCardDialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaymentRegisterCardDialogFragment");
		View v = dialog.getView();
		((EditText) v.findViewById(R.id.cardholderEditText)).setText("Ann Berg");
		((EditText) v.findViewById(R.id.cardnumberEditText)).setText(number);
		((EditText) v.findViewById(R.id.expdateEditText)).setText(expiry);
		((EditText) v.findViewById(R.id.cvvEditText)).setText("123");
		if (v.findViewById(R.id.idCardLinearLayout).getVisibility() == View.VISIBLE)
			((EditText) v.findViewById(R.id.idCardEditText)).setText("AB123456");
		((ToggleButton) v.findViewById(R.id.paymentTermsCheckBox)).setChecked(true);
		return dialog;
	}

	private static String ewayKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		byte[] modulus = ((RSAPublicKey) g.generateKeyPair().getPublic()).getModulus().toByteArray();
		return Base64.getEncoder().encodeToString(modulus);
	}

	@Test
	public void registerCardEncryptedOnTheDeviceReachesTheServer() throws Exception {
		control("{\"action\":\"set_processor\",\"processor\":2,\"key\":\"" + ewayKey() + "\"}");
		BaseActivity a = signedIn();
		bookFrom(a, 10.7461, 2);

		PaymentRegisterCardDialogFragment dialog = typeCard(a, "4111 1111 1111 1111", "12/30");
		dialog.getView().findViewById(R.id.submitButton).performClick();
		waitFor("card registered", () -> !app(a).getPaymentManager().getRegisteredCards().isEmpty());
		idle();

		ClientCard card = app(a).getPaymentManager().getRegisteredCards().get(0);
		assertEquals(2, card.processor);
		assertEquals("Visa", card.brand);
		assertEquals(card, app(a).getPaymentMethodManager().getPaymentMethodSelectionHelper().getExtra());
		assertTrue(dialog.isRemoving() || !dialog.isAdded());
	}

	@Test
	public void everyGatewayThatCannotBePaidShowsTheRefusal() {
		BaseActivity a = signedIn();
		String failed = a.getString(R.string.Failed);
		// The device starts the payment SDK's service when the app binds it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ConnectService.class),
				Robolectric.setupService(ConnectService.class).onBind(null));
		String[][] gateways = {
				{ "3", "pk_standin" }, // Stripe: the real SDK, whose host can't be reached here
				{ "1", "pk_standin" }, { "7", "key_standin" }, { "12", "key_standin" },
				{ "9", "{\\\"app_id\\\":\\\"a\\\",\\\"checkout_id\\\":\\\"c1\\\",\\\"merchant_entity_id\\\":5}" },
				{ "5", "{\\\"public_key\\\":\\\"pk\\\",\\\"account_id\\\":\\\"512\\\"}" },
				{ "14", "{\\\"public_key\\\":\\\"t_pk\\\",\\\"merchant_entity_id\\\":\\\"7\\\"}" },
				{ "13", "{\\\"url\\\":\\\"https://pay.datacom.example/form\\\",\\\"txn_id\\\":\\\"t1\\\"}" },
		};
		double lon = 10.7461;
		for (String[] g : gateways) {
			control("{\"action\":\"set_processor\",\"processor\":" + g[0] + ",\"key\":\"" + g[1] + "\"}");
			bookFrom(a, lon += 0.001, Integer.parseInt(g[0]));
			ShadowToast.reset();
			PaymentRegisterCardDialogFragment dialog = typeCard(a, "4111111111111111", "12/30");
			View submit = dialog.getView().findViewById(R.id.submitButton);
			submit.performClick();
			waitFor("refusal of gateway " + g[0], () -> ShadowToast.showedToast(failed));
			assertTrue("gateway " + g[0], submit.isEnabled());
			assertEquals(null, ((EditText) dialog.getView().findViewById(R.id.cardnumberEditText)).getError());
			assertTrue(app(a).getPaymentManager().getRegisteredCards().isEmpty());
			dialog.dismiss();
			idle();
		}
	}

	@Test
	public void removeACardFromMyAccount() {
		newAccount();
		asPassenger("payment", "registercard", "{\"processor\":3,\"company_id\":-1,\"brand\":\"Visa\",\"token\":{\"last4\":\"4242\"}}");
		BaseActivity a = signedIn();
		((CyriDorBase) a).selectDrawerItem(4);
		waitFor("the card listed", () -> a.findViewById(R.id.card_list_delete_button) != null);
		assertEquals("XXXX XXXX XXXX 4242", ((TextView) a.findViewById(R.id.card_list_item_number)).getText().toString());

		a.findViewById(R.id.card_list_delete_button).performClick();
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("no cards", () -> a.findViewById(R.id.noCardsMessage) != null && a.findViewById(R.id.noCardsMessage).getVisibility() == View.VISIBLE);
		assertTrue(app(a).getPaymentManager().getRegisteredCards().isEmpty());
		assertTrue(asPassenger("payment", "getregisteredcard", "{}").contains("\"cards\":[]"));
	}

	@Test
	public void cardPaymentsListShowsEachRequestUnderItsTab() {
		newAccount();
		long waiting = cardPayJob(250000, 2), paid = cardPayJob(180000, 8), failed = cardPayJob(99000, 21), denied = cardPayJob(50000, 3);
		BaseActivity a = signedIn();
		((CyriDorBase) a).selectDrawerItem(3);
		waitFor("the waiting request", () -> withText(a.getWindow().getDecorView(), "#" + waiting) != null);
		assertNotNull(withText(a.findViewById(R.id.receiptsListView), "#" + paid));
		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		View failedList = ((Fragment) ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getAdapter().instantiateItem((ViewGroup) a.findViewById(R.id.pager), 2)).getView();
		assertNotNull(withText(failedList, "#" + failed));
		assertEquals(null, withText(a.getWindow().getDecorView(), "#" + denied));

		// A waiting request opens the card-pay screen for its job.
		View row = withText(a.getWindow().getDecorView(), "#" + waiting);
		while (!(row instanceof android.support.v7.widget.CardView))
			row = (View) row.getParent();
		row.performClick();
		android.content.Intent[] started = new android.content.Intent[1];
		waitFor("the card-pay screen", () -> (started[0] = cardPayStarted()) != null);
		assertEquals(waiting, started[0].getLongExtra("job_id", 0));
	}
}
