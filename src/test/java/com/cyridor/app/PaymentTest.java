/*
 * Drives the app's card features against the test server, which is reached through `control(...)`
 * messages and through direct HTTP calls made as the passenger. `newAccount` creates the account
 * and sets `user`. `asPassenger` and `cardPayJob` then seed the server as that user. `signedIn`
 * saves the credentials and starts the app, so it signs in on launch. `bookFrom` and `typeCard`
 * bring the booking flow and the register-card dialog up from there. The server outlives each
 * test, so `asBefore` resets its processor, and every account and booking is made new. Card-pay
 * tests open `CardPayActivity` directly for a seeded job and check which screen fragment it shows.
 */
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
import com.cyridor.app.base.activity.PaymentSecurityCodeActivity;
import com.cyridor.app.cardpay.activity.CardPayActivity;
import com.cyridor.app.cardpay.fragment.CardPayFailedFragment;
import com.cyridor.app.cardpay.fragment.CardPayProcessingFragment;
import com.cyridor.app.cardpay.fragment.CardPayReceiptFragment;
import com.cyridor.app.cardpay.fragment.CardPayRequestFragment;
import com.cyridor.app.cardpay.fragment.CardPaySignInFragment;
import com.cyridor.app.base.fragment.PaymentPaymentMethodDialogFragment;
import com.cyridor.app.base.fragment.PaymentRegisterCardDialogFragment;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.util.PriceFormatter;
import com.oppwa.mobile.connect.service.ConnectService;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 22, 33, 34: card registration, removal, the card payments list and the card-pay flow. */
public class PaymentTest extends AppTest {
	/** AppTest's wait, three times as long: these jobs make many round trips, and the machine may be busy. */
	protected static void waitFor(String what, java.util.function.BooleanSupplier cond) {
		// Calls the base wait up to three times in a row, re-checking the same condition each
		// time. Calls in this class resolve to this static method rather than `AppTest`'s, so
		// `bookFrom` and the other helpers use the longer wait.
		for (int i = 0;; i++)
			try {
				AppTest.waitFor(what, cond);
				return;
			} catch (AssertionError e) {
				// `i == 2` is the third attempt, so its failure is the one reported; the first two
				// are swallowed.
				if (i == 2)
					throw e;
			}
	}

	/** The stand-in's providers on Stripe, as the other tests expect them. */
	@Before
	@After
	public void asBefore() throws Exception {
		// Runs both before and after every test, so a test that switches the processor never
		// leaves the shared server on it for the next test.
		control("{\"action\":\"set_processor\",\"processor\":3}");
	}

	/**
	 * Null until `newAccount` sets it. `signedIn` creates an account only when it is still null,
	 * and `asPassenger` logs in with it, so `newAccount` must come first wherever a test seeds
	 * data.
	 */
	private String user;

	/** A new account each time (the stand-in server outlives a test); returns its client id. */
	private long newAccount() {
		// `System.nanoTime` gives a fresh name on each call, so reruns against the same server
		// never meet an existing account.
		user = "pay" + System.nanoTime() + "@example.com";
		String reply = control("{\"action\":\"add_account\",\"username\":\"" + user + "\",\"password\":\"secret12\",\"first_name\":\"Ann\",\"last_name\":\"Berg\",\"phone\":\"+4791234567\",\"country\":\"NO\",\"verified\":true}");
		// The greedy leading `.*` makes the last `"id":` digits in the reply win, e.g.
		// `{"retcode":0,"id":42}` gives 42. A reply without them is left whole and `parseLong`
		// throws.
		return Long.parseLong(reply.replaceAll(".*\"id\":(\\d+).*", "$1"));
	}

	/** A request of the passenger's from another device (as a session of its own), to seed the stand-in. */
	private String asPassenger(String service, String method, String data) {
		try {
			String cookie = null;
			String reply = null;
			// Two requests in order: the login, then the asked call, which is sent on the login's
			// session.
			for (String[] call : new String[][] { { "user", "login", "{\"email\":\"" + user + "\",\"pwd\":\"secret12\",\"api\":3}" }, { service, method, data } }) {
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort() + "/TaxiServer/" + call[0]).openConnection();
				c.setDoOutput(true);
				if (cookie != null)
					c.setRequestProperty("Cookie", cookie);
				// The data is spliced in as it stands, so callers must pass valid JSON.
				c.getOutputStream().write(("{\"method\":\"" + call[1] + "\",\"data\":" + call[2] + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
				reply = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				// The cookie is taken only from the login reply. Splitting at `;` keeps just the
				// name=value pair and drops attributes such as the path.
				if (cookie == null)
					cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			// Only the second reply is checked; it doubles as the assertion message, so a refusal
			// shows what the server said.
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
			// The booking is added from the passenger's own session, with company 101 and a fixed
			// route.
			JsonNode job = new ObjectMapper().readTree(asPassenger("booker", "addjob", "{\"job\":{\"company_id\":101,\"extra\":{\"tags\":{\"pidx\":1}},"
					+ "\"route\":{\"from\":{\"lat\":59.9127,\"lon\":10.7461},\"from_text\":\"Karl Johans gate 1\",\"to\":{\"lat\":59.9226,\"lon\":10.758},\"to_text\":\"Thorvald Meyers gate 50\"}}}"));
			// `path` never throws on a missing key; a reply without `data.job.id` gives 0.
			long id = job.path("data").path("job").path("id").asLong();
			// Each action is sent with the same job id and amount, in this order. The amount
			// travels with all four messages.
			for (String action : new String[] { "assign", "pickup", "close", "cardpay_request" })
				control("{\"action\":\"" + action + "\",\"job_id\":" + id + ",\"amount\":" + amount + "}");
			// Status 2 is left without a result, so the request stays waiting; the other tests
			// open such jobs on the request screen.
			if (status != 2)
				control("{\"action\":\"cardpay_result\",\"job_id\":" + id + ",\"status\":" + status + "}");
			return id;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The card-pay screen the app started last, if any (other activities it started are passed over). */
	private static android.content.Intent cardPayStarted() {
		// Drains the whole started-activity queue and keeps the last card-pay intent. Intents
		// passed over are consumed, so a later call sees only activities started after this one.
		android.content.Intent found = null;
		for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(CardPayActivity.class.getName()))
				found = i;
		return found;
	}

	/**
	 * The credentials must be in the preferences before `startApp`, since the app signs in with
	 * them while starting; the wait then holds until the session is open.
	 */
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

	private static CyriDorAppBase app(android.app.Activity a) {
		return (CyriDorAppBase) a.getApplication();
	}

	private static Fragment current(BaseActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static View withText(View v, String text) {
		return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
	}

	/**
	 * What the map screen does once a pickup is picked (job 8): the pickup becomes the booking's and the
	 * booking flow is pushed; the providers come with their card-pay processor.
	 */
	private static void bookFrom(BaseActivity a, double lon, int processor) {
		// The pickup's first coordinate is the given longitude and its second is fixed at 59.9127.
		// A caller can therefore move the pickup eastward by raising `lon`.
		app(a).getBookingManager().setRidePointFrom(new CustomLocation("Karl Johans gate 1, Oslo", new Coords(lon, 59.9127)));
		// A new booking flow is pushed only when one is not already on top, so repeated calls
		// reuse it.
		if (!(current(a) instanceof BookingFlowFragmentNew))
			((CyriDorBase) a).addFragment(BookingFlowFragmentNew.newInstance());
		// Waits until the provider item reports the expected processor. This shows that a
		// `set_processor` sent just before has reached the app.
		waitFor("providers with processor " + processor, () -> current(a) instanceof BookingFlowFragmentNew
				&& app(a).getBookingManager().getProviderListItem() != null
				&& app(a).getBookingManager().getProviderListItem().mCardPayProcessor == processor);
	}

	/**
	 * The payment-method list the booking flow's payment dialog opens (job 20), its "pay with card" row
	 * with no card registered, and the card typed into the dialog that row opens.
	 */
	private static PaymentRegisterCardDialogFragment typeCard(BaseActivity a, String number, String expiry) {
		// Shown under the tag that the lookup below uses.
		PaymentPaymentMethodDialogFragment.newInstance().show(a.getSupportFragmentManager(), "PaymentPaymentMethodDialogFragment");
		idle();
		PaymentPaymentMethodDialogFragment methods = (PaymentPaymentMethodDialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaymentPaymentMethodDialogFragment");
		// The label is found by its text. Its grandparent is the row view that takes the click.
		View row = withText(methods.getView(), a.getString(R.string.payment_pay_with_card));
		((View) row.getParent().getParent()).performClick();
		idle();
		PaymentRegisterCardDialogFragment dialog = (PaymentRegisterCardDialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaymentRegisterCardDialogFragment");
		View v = dialog.getView();
		((EditText) v.findViewById(R.id.cardholderEditText)).setText("Ann Berg");
		((EditText) v.findViewById(R.id.cardnumberEditText)).setText(number);
		((EditText) v.findViewById(R.id.expdateEditText)).setText(expiry);
		((EditText) v.findViewById(R.id.cvvEditText)).setText("123");
		// The ID-card field is filled only when the dialog shows it.
		if (v.findViewById(R.id.idCardLinearLayout).getVisibility() == View.VISIBLE)
			((EditText) v.findViewById(R.id.idCardEditText)).setText("AB123456");
		((ToggleButton) v.findViewById(R.id.paymentTermsCheckBox)).setChecked(true);
		return dialog;
	}

	/**
	 * Generates a fresh 1024-bit RSA pair on each call and returns only the public modulus,
	 * Base64-encoded from `BigInteger.toByteArray`, which is big-endian and may carry a leading
	 * zero byte. The private key is dropped.
	 */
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

		PaymentRegisterCardDialogFragment dialog = typeCard(a, "", "");
		// The number and expiry from card.io's scan instead of typed.
		dialog.getView().findViewById(R.id.scanCardButton).performClick();
		// Skips other activities started for a result until card.io's scan screen is found.
		org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		while (!scan.intent.getComponent().getClassName().equals(CardIOActivity.class.getName()))
			scan = shadowOf(a).getNextStartedActivityForResult();
		// Hands back the scan as card.io would, with number 4111111111111111, month 3 and year
		// 2031.
		shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 3, 2031, "123", null, null)));
		idle();
		// The dialog groups the digits in fours and shows the expiry as MM/YY: month 3 and year
		// 2031 give "03/31".
		assertEquals("4111 1111 1111 1111", ((EditText) dialog.getView().findViewById(R.id.cardnumberEditText)).getText().toString());
		assertEquals("03/31", ((EditText) dialog.getView().findViewById(R.id.expdateEditText)).getText().toString());
		dialog.getView().findViewById(R.id.submitButton).performClick();
		waitFor("card registered", () -> !app(a).getPaymentManager().getRegisteredCards().isEmpty());
		idle();

		ClientCard card = app(a).getPaymentManager().getRegisteredCards().get(0);
		// The new card carries the eWAY processor set above, is made the selected payment method,
		// and the dialog closes itself.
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
		// Each row holds a processor id and the key the server hands out. Written as `\\\"`, the
		// inner quotes reach the control message as `\"`, so the key arrives as one string that
		// holds a JSON object.
		String[][] gateways = {
				{ "3", "pk_standin" }, // Stripe: the real SDK, whose host can't be reached here
				{ "1", "bv_standin" }, { "7", "key_standin" }, { "12", "key_standin" }, { "2", "" }, // eWAY without a key
				{ "9", "{\\\"app_id\\\":\\\"a\\\",\\\"checkout_id\\\":\\\"c1\\\",\\\"merchant_entity_id\\\":5}" },
				{ "5", "{\\\"public_key\\\":\\\"pk\\\",\\\"account_id\\\":\\\"512\\\"}" },
				{ "14", "{\\\"public_key\\\":\\\"t_pk\\\",\\\"merchant_entity_id\\\":\\\"7\\\"}" },
				{ "13", "{\\\"url\\\":\\\"https://pay.datacom.example/form\\\",\\\"txn_id\\\":\\\"t1\\\"}" },
		};
		// Raised by 0.001 before each use, so the first pickup is at 10.7471 and each gateway's
		// differs from the last.
		double lon = 10.7461;
		for (String[] g : gateways) {
			control("{\"action\":\"set_processor\",\"processor\":" + g[0] + ",\"key\":\"" + g[1] + "\"}");
			bookFrom(a, lon += 0.001, Integer.parseInt(g[0]));
			for (int attempt = 1; attempt <= 2; attempt++) { // the second in a new dialog, with the gateway kept
				// Cleared so `showedToast` sees only this attempt's toasts.
				ShadowToast.reset();
				PaymentRegisterCardDialogFragment dialog = typeCard(a, "4111111111111111", "1230");
				// Typed digits are grouped as a card shows them.
				assertEquals("4111 1111 1111 1111", ((EditText) dialog.getView().findViewById(R.id.cardnumberEditText)).getText().toString());
				// The typed "1230" is shown as "12/30".
				assertEquals("12/30", ((EditText) dialog.getView().findViewById(R.id.expdateEditText)).getText().toString());
				View submit = dialog.getView().findViewById(R.id.submitButton);
				submit.performClick();
				waitFor("refusal of gateway " + g[0] + ", attempt " + attempt, () -> ShadowToast.showedToast(failed));
				// After a gateway refusal the button is enabled again, neither field carries an
				// input error, and no card is stored.
				assertTrue("gateway " + g[0], submit.isEnabled());
				assertEquals(null, ((EditText) dialog.getView().findViewById(R.id.cardnumberEditText)).getError());
				assertEquals(null, ((EditText) dialog.getView().findViewById(R.id.expdateEditText)).getError());
				assertTrue(app(a).getPaymentManager().getRegisteredCards().isEmpty());
				// Closed before the next attempt, because `typeCard` opens a new dialog each time.
				dialog.dismiss();
				idle();
			}
		}
	}

	@Test
	public void removeACardFromMyAccount() {
		newAccount();
		// Two cards are registered straight on the server, ending 4242 and 1881, before the app
		// signs in and loads them.
		asPassenger("payment", "registercard", "{\"processor\":3,\"company_id\":-1,\"brand\":\"Visa\",\"token\":{\"last4\":\"4242\"}}");
		asPassenger("payment", "registercard", "{\"processor\":3,\"company_id\":-1,\"brand\":\"Visa\",\"token\":{\"last4\":\"1881\"}}");
		BaseActivity a = signedIn();
		((CyriDorBase) a).selectDrawerItem(4);
		waitFor("the cards listed", () -> a.findViewById(R.id.card_list_delete_button) != null);
		idle();
		assertEquals("both cards shown", 2, ((android.widget.ListView) a.findViewById(R.id.cardList)).getChildCount());
		// `findViewById` returns the first matching row, which is the 4242 card, shown masked.
		assertEquals("XXXX XXXX XXXX 4242", ((TextView) a.findViewById(R.id.card_list_item_number)).getText().toString());

		// `left` is the number of cards expected after each removal: 1, then 0. It is copied into
		// `cards` so the lambda gets an effectively final value.
		for (int left = 1; left >= 0; left--) {
			a.findViewById(R.id.card_list_delete_button).performClick();
			idle();
			((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			int cards = left;
			waitFor("a card removed", () -> app(a).getPaymentManager().getRegisteredCards().size() == cards);
		}
		waitFor("no cards", () -> a.findViewById(R.id.noCardsMessage) != null && a.findViewById(R.id.noCardsMessage).getVisibility() == View.VISIBLE);
		assertTrue(app(a).getPaymentManager().getRegisteredCards().isEmpty());
		// The server also lists no cards afterwards.
		assertTrue(asPassenger("payment", "getregisteredcard", "{}").contains("\"cards\":[]"));
	}

	@Test
	public void cardPaymentsListShowsEachRequestUnderItsTab() {
		newAccount();
		// Four jobs: a waiting one (status 2) and three with results 8, 21 and 3. The checks below
		// find them, in turn, anywhere on the screen, in the receipts list, on pager page 2, and
		// nowhere.
		long waiting = cardPayJob(250000, 2), paid = cardPayJob(180000, 8), failed = cardPayJob(99000, 21), denied = cardPayJob(50000, 3);
		BaseActivity a = signedIn();
		((CyriDorBase) a).selectDrawerItem(3);
		waitFor("the waiting request", () -> withText(a.getWindow().getDecorView(), "#" + waiting) != null);
		assertNotNull(withText(a.findViewById(R.id.receiptsListView), "#" + paid));
		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		// The fragment that the pager's adapter gives for position 2, which is the page just
		// selected.
		View failedList = ((Fragment) ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getAdapter().instantiateItem((ViewGroup) a.findViewById(R.id.pager), 2)).getView();
		assertNotNull(withText(failedList, "#" + failed));
		// dated when it failed, today
		String received = ((TextView) failedList.findViewById(R.id.receivedTextView)).getText().toString();
		// Compares only the date prefix that `TimeFormatter` gives for the current time.
		assertTrue(received, received.startsWith(com.cyridor.util.TimeFormatter.jobWhenStringDate(System.currentTimeMillis())));
		assertEquals(null, withText(a.getWindow().getDecorView(), "#" + denied));
		((CyriDorBase) a).selectDrawerItem(1);
		((CyriDorBase) a).selectDrawerItem(3);
		waitFor("the requests listed on a second visit", () -> withText(a.getWindow().getDecorView(), "#" + waiting) != null);

		// A waiting request opens the card-pay screen for its job.
		View row = withText(a.getWindow().getDecorView(), "#" + waiting);
		// Climbs from the matching text to the enclosing `CardView`, which is the row that opens
		// the job.
		while (!(row instanceof android.support.v7.widget.CardView))
			row = (View) row.getParent();
		row.performClick();
		// A one-element array, so the lambda can hand the found intent out.
		android.content.Intent[] started = new android.content.Intent[1];
		waitFor("the card-pay screen", () -> (started[0] = cardPayStarted()) != null);
		assertEquals(waiting, started[0].getLongExtra("job_id", 0));
	}

	private static CardPayActivity openCardPay(long job, long userId) {
		// `setup` runs the activity through create, start and resume. The final `true` is passed
		// to `newIntent` as it stands.
		return Robolectric.buildActivity(CardPayActivity.class, CardPayActivity.newIntent(RuntimeEnvironment.getApplication(), job, userId, true)).setup().get();
	}

	private static Fragment screen(CardPayActivity pay) {
		return pay.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static android.content.Intent securityCodeAsked(CardPayActivity pay) {
		// Drains the for-result queue as it searches, so a second call on the same activity finds
		// only later requests.
		for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(pay).getNextStartedActivityForResult()) != null;)
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(PaymentSecurityCodeActivity.class.getName()))
				return i.intent;
		return null;
	}

	private static void yes() {
		// Idles first so the confirmation dialog is shown before its positive button is pressed,
		// and again so the press takes effect.
		idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void cardPayFromSignInWithATipToTheReceipt() {
		long userId = newAccount();
		long job = cardPayJob(23450, 2);
		// No credentials are saved first, so the card-pay screen opens on its sign-in page.
		startApp();
		CardPayActivity pay = openCardPay(job, userId);
		assertTrue(screen(pay) instanceof CardPaySignInFragment);
		((EditText) pay.findViewById(R.id.emailEditText)).setText(user);
		((EditText) pay.findViewById(R.id.passwordEditText)).setText("secret12");
		pay.findViewById(R.id.signInButton).performClick();
		waitFor("the request", () -> screen(pay) instanceof CardPayRequestFragment && ((TextView) pay.findViewById(R.id.referenceTextView)).getText().length() > 0);
		assertEquals("NOK " + PriceFormatter.formatAmount(23450), ((TextView) pay.findViewById(R.id.totalAmountTextView)).getText().toString());

		// 15 % of 23.450 is 3.5175, of which the whole thousandths are added.
		pay.findViewById(R.id.tip15Button).performClick();
		// 23450 plus the 3517 whole thousandths makes 26967.
		assertEquals("NOK " + PriceFormatter.formatAmount(26967), ((TextView) pay.findViewById(R.id.totalAmountTextView)).getText().toString());
		pay.findViewById(R.id.acceptButton).performClick();
		yes();
		waitFor("processing", () -> screen(pay) instanceof CardPayProcessingFragment);
		// The server already records the tipped total before any result is sent.
		assertTrue(asPassenger("payment", "payment-history", "{}").contains("\"total_amount\":26967"));

		// Result status 8 moves the open screen to the receipt.
		control("{\"action\":\"cardpay_result\",\"job_id\":" + job + ",\"status\":8}");
		waitFor("the receipt", () -> screen(pay) instanceof CardPayReceiptFragment);
	}

	@Test
	public void eachCardPayStateOpensItsScreenAndADenialFails() {
		long userId = newAccount();
		int[] statuses = { 0, 2, 5, 6, 8, 3, 21, 22, 101, 102, 104 };
		long[] jobs = new long[statuses.length];
		for (int i = 0; i < statuses.length; i++)
			jobs[i] = cardPayJob(10000, statuses[i]);
		long toDeny = cardPayJob(10000, 2);
		signedIn();
		for (int i = 0; i < statuses.length; i++) {
			CardPayActivity pay = openCardPay(jobs[i], userId);
			// Statuses 0 and 2 show the request, 5 and 6 show processing, 8 shows the receipt, and
			// every other status in the list shows the failed screen.
			Class<?> expected = statuses[i] <= 2 ? CardPayRequestFragment.class : statuses[i] == 5 || statuses[i] == 6 ? CardPayProcessingFragment.class
					: statuses[i] == 8 ? CardPayReceiptFragment.class : CardPayFailedFragment.class;
			waitFor("status " + statuses[i] + " shown by " + expected.getSimpleName(), () -> expected.isInstance(screen(pay)));
		}

		CardPayActivity pay = openCardPay(toDeny, userId);
		waitFor("the request", () -> screen(pay) instanceof CardPayRequestFragment);
		pay.findViewById(R.id.denyButton).performClick();
		yes();
		waitFor("the denial", () -> screen(pay) instanceof CardPayFailedFragment);
	}

	@Test
	public void securityCodeAskedOnlyWhereTheGatewayNeedsIt() throws Exception {
		long userId = newAccount();
		long plain = cardPayJob(10000, 2);
		control("{\"action\":\"set_processor\",\"processor\":7}");
		// The processor is switched between the two bookings, so each job keeps its own. The wait
		// below confirms that the app sees 7 for `withCode`.
		long withCode = cardPayJob(10000, 2);
		signedIn();

		CardPayActivity pay = openCardPay(plain, userId);
		waitFor("the request", () -> screen(pay) instanceof CardPayRequestFragment);
		pay.findViewById(R.id.acceptButton).performClick();
		yes();
		waitFor("processing without a code", () -> screen(pay) instanceof CardPayProcessingFragment);
		// With the default processor, accepting goes on to processing without starting the
		// security-code screen.
		assertEquals(null, securityCodeAsked(pay));

		CardPayActivity pay7 = openCardPay(withCode, userId);
		waitFor("the request", () -> screen(pay7) instanceof CardPayRequestFragment && app(pay7).getPaymentManager().getProcessor(withCode) == 7);
		pay7.findViewById(R.id.acceptButton).performClick();
		yes();
		android.content.Intent ask = securityCodeAsked(pay7);
		assertNotNull(ask);
		// The code screen is built from the very intent the card-pay screen started.
		org.robolectric.android.controller.ActivityController<PaymentSecurityCodeActivity> codeScreen = Robolectric.buildActivity(PaymentSecurityCodeActivity.class, ask).setup();
		PaymentSecurityCodeActivity code = codeScreen.get();
		// The screen's private key field is read by reflection; the code is confirmed only once
		// the processor's key has arrived.
		java.lang.reflect.Field modulus = PaymentSecurityCodeActivity.class.getDeclaredField("PUBLIC_RSA_MODULUS");
		modulus.setAccessible(true);
		waitFor("the processor's key", () -> {
			try {
				return modulus.get(code) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		((EditText) code.findViewById(R.id.activity_payment_security_code_edit_text)).setText("123");
		code.findViewById(R.id.activity_payment_security_code_confirm).performClick();
		// Confirming finishes the screen with a result that holds a "csc" extra.
		assertTrue(code.isFinishing());
		android.content.Intent result = shadowOf(code).getResultIntent();
		assertNotNull(result.getStringExtra("csc"));
		// the closed screen no longer listens to the app's payment manager
		codeScreen.pause().stop().destroy();
		// Reads the payment manager's private listener list to check that the destroyed screen was
		// removed from it.
		java.lang.reflect.Field listeners = app(pay7).getPaymentManager().getClass().getDeclaredField("mListeners");
		listeners.setAccessible(true);
		assertTrue(!((java.util.List<?>) listeners.get(app(pay7).getPaymentManager())).contains(code));
		// Returns the result to the card-pay screen as though the code screen had closed normally.
		shadowOf(pay7).receiveResult(ask, android.app.Activity.RESULT_OK, result);
		waitFor("processing with the code", () -> screen(pay7) instanceof CardPayProcessingFragment);
	}

	@Test
	public void cardNumberExpiryAndCodeAreCheckedBeforeTheGatewayIsAsked() {
		control("{\"action\":\"set_processor\",\"processor\":7,\"key\":\"key_standin\"}");
		BaseActivity a = signedIn();
		bookFrom(a, 10.7461, 7);
		// The dialog starts with a valid card; each case below overwrites all three fields in the
		// same dialog.
		View v = typeCard(a, "4111111111111111", "1230").getView();
		Object[][] cases = { // number, expiry, code, the field that tells, what it tells
				{ "4111111111111112", "1230", "123", R.id.cardnumberEditText, R.string.card_number_invalid_number }, // Luhn
				{ "9111111111111111", "1230", "123", R.id.cardnumberEditText, R.string.card_number_invalid_number }, // no brand
				{ "41111111111", "1230", "123", R.id.cardnumberEditText, R.string.card_number_invalid_number }, // too short for Visa
				{ "3782822463100051", "1230", "123", R.id.cardnumberEditText, R.string.card_number_invalid_number }, // Amex has 15
				{ "6011111111111117", "1230", "123", R.id.cardnumberEditText, R.string.card_not_supported }, // Discover, not this gateway's
				{ "378282246310005", "1330", "123", R.id.expdateEditText, R.string.card_date_invalid_date },
				{ "378282246310005", "0120", "123", R.id.expdateEditText, R.string.card_date_invalid_date }, // expired
				{ "5555555555554444", "1230", "12", R.id.cvvEditText, R.string.card_cvv_invalid_number },
		};
		for (Object[] c : cases) {
			((EditText) v.findViewById(R.id.cardnumberEditText)).setText((String) c[0]);
			((EditText) v.findViewById(R.id.expdateEditText)).setText((String) c[1]);
			((EditText) v.findViewById(R.id.cvvEditText)).setText((String) c[2]);
			// Cleared so each case waits for its own refusal.
			ShadowToast.reset();
			v.findViewById(R.id.submitButton).performClick();
			waitFor("refusal of " + c[0], () -> ShadowToast.showedToast(a.getString(R.string.Failed)));
			// `String.valueOf` turns a missing error into "null", so the failure message shows the
			// inputs next to the text found.
			assertEquals(c[0] + " " + c[1] + " " + c[2], a.getString((Integer) c[4]), String.valueOf(((EditText) v.findViewById((Integer) c[3])).getError()));
		}
		// None of the refused cards was registered.
		assertTrue(app(a).getPaymentManager().getRegisteredCards().isEmpty());
	}
}
