/*
 * Drives the app under Robolectric through a taxi booking. startSignedIn creates a user through
 * control() commands and stores its credentials so the app signs in at start. openBookingFlow
 * picks points on the map, and the card helpers open the booking flow's dialogs. confirm() presses
 * confirm, waits for the ride tracker and reads the newest job back from control() so tests can
 * assert on its JSON. Every screen helper reads the activity and app fields that launch() sets, so
 * launch or startSignedIn must run first. Rows inside RecyclerViews are found only after the
 * helpers measure and lay the list out themselves.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.BookingFlowCompanyDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowDateDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowExtraDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowInfoDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowRequirementsDialogFragment;
import com.cyridor.app.base.dialog.CustomConfirmDialog;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew.BookingCardType;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.PaymentAccountRequirementsDialogFragment;
import com.cyridor.app.base.fragment.PaymentBookingTypeDialogFragment;
import com.cyridor.app.base.fragment.PaymentPaymentMethodDialogFragment;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.base.fragment.SigninFragment;
import com.cyridor.app.base.fragment.UpdatedBookingFlowPaymentDialogFragment;
import com.cyridor.app.base.fragment.VerificationFragment;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-20: the booking flow, from "Pick me up here" on the map to the booked job in the ride tracker. */
@Config(qualifiers = "w411dp-h1600dp")
public class BookingTest extends AppTest {
	/**
	 * Each point is { latitude, longitude }: pickOnMap reads at[0] and at[1], and
	 * bookNowFromMapToRideTracker compares index 0 with the job's route latitude.
	 */
	static final double[] STATION = { 59.9111, 10.7528 }, PALACE = { 59.9169, 10.7276 }, AIRPORT = { 60.1939, 11.1004 };

	/** A company account billed to the company, whose bookings must carry a reference. */
	static final String ACME = "[{\"id\":501,\"cid\":101,\"cname\":\"Acme AS\",\"name\":\"Acme\",\"t\":0,\"payw\":10"
			+ ",\"reqs\":[{\"g\":1,\"t\":1,\"f\":\"extra.acc_extra.reference\"}]}]";

	/**
	 * Set by launch() and null until then, so every helper that reaches a screen depends on
	 * launch() or startSignedIn() having run.
	 */
	private BaseActivity activity;
	private CyriDorAppBase app;
	/**
	 * The unique username from the latest startSignedIn call.
	 */
	private String user;

	/**
	 * Captured when JUnit creates the test instance, which is before startSignedIn switches the
	 * default zone, so restoreZone can put the JVM-wide default back.
	 */
	private final TimeZone zone = TimeZone.getDefault();


	/**
	 * Ends the app's screens, so their timers (the map's marker renderer) stop posting to the next test's
	 * looper, and lets the replies in flight reach the main thread: the HTTP manager is one for the whole
	 * JVM and a sender stays taken until its reply has been handled there, which the next test's fresh
	 * looper never does.
	 */
	@After
	public void restoreZone() {
		// TimeZone.setDefault is JVM-wide, so without this the Europe/Oslo zone set by
		// startSignedIn would carry into later tests and their Calendar arithmetic.
		TimeZone.setDefault(zone);
	}

	/**
	 * startApp() comes from AppTest. The application is taken from the started activity so the
	 * waits can poll the app's managers.
	 */
	private void launch() {
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
	}

	private void startSignedIn(String accs) {
		startSignedIn(accs, true);
	}

	/**
	 * Order matters: the account is created and the credentials are committed before launch(), so
	 * the app finds them when it starts. The method returns only once the client session reports
	 * open. accs is a JSON array spliced in as the account's "accs" field, or left out when null.
	 * verified goes in as the account's "verified" flag.
	 */
	private void startSignedIn(String accs, boolean verified) {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo")); // the phone is where the taxis are
		// System.nanoTime gives each call an address that differs from earlier calls in the same
		// run, so each call adds a new account.
		user = "bo" + System.nanoTime() + "@example.com";
		// Every user also gets one Visa card ending in 4242 with processor 3, which
		// payByRegisteredCard later selects and checks.
		control("{\"action\":\"add_account\",\"username\":\"" + user + "\",\"password\":\"secret12\",\"first_name\":\"Bo\",\"last_name\":\"Lund\""
				+ ",\"phone\":\"+4791234567\",\"country\":\"NO\",\"verified\":" + verified + (accs == null ? "" : ",\"accs\":" + accs)
				+ ",\"cards\":[{\"processor\":3,\"company_id\":-1,\"masked_number\":\"**** **** **** 4242\",\"brand\":\"Visa\"}]}");
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are stored before launch() starts the app.
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, user)
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		launch();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}

	/**
	 * May return null or another screen type. Callers cast only after waiting for the type they
	 * expect.
	 */
	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Moves the map stand-in's camera to a point and presses the map screen's pickup (or drop-off) button. */
	private void pickOnMap(double[] at, int buttonId) {
		// Waits for a view as well as the type, because the button lookup below reads from that
		// view.
		waitFor("map screen", () -> screen() instanceof MapSearchFragment && screen().getView() != null);
		MapSearchFragment map = (MapSearchFragment) screen();
		SupportMapFragment mapFragment = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map);
		// A one-element array lets the async callback hand the map out of the lambda, which may
		// capture only effectively final locals.
		GoogleMap[] gm = new GoogleMap[1];
		mapFragment.getMapAsync(m -> gm[0] = m);
		waitFor("map", () -> gm[0] != null);
		// Keeps the current zoom and moves only the centre, so the camera target is exactly these
		// coordinates.
		gm[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(at[0], at[1]), gm[0].getCameraPosition().zoom));
		// idle() runs queued main-looper work, so the camera move's callbacks reach the map screen
		// before the button is checked.
		idle();
		View button = map.getView().findViewById(buttonId);
		// The button is clicked only once it is clickable and shown, since a user could tap it
		// only then.
		waitFor("address at the pin", () -> button.isClickable() && button.isShown());
		button.performClick();
		idle();
	}

	/** From the map screen to the booking flow with a pickup (and a destination, when given). */
	private BookingFlowFragmentNew openBookingFlow(double[] pickup, double[] destination) {
		pickOnMap(pickup, R.id.fragment_map_search_button_pick_me_up_here);
		waitFor("booking flow", () -> screen() instanceof BookingFlowFragmentNew);
		if (destination != null) {
			// Tapping the route card's destination field leads back to the map screen, where the
			// second pickOnMap waits and then presses the drop-off button.
			clickCardView(BookingCardType.ROUTE, R.id.booking_flow_card_route_destination);
			pickOnMap(destination, R.id.fragment_map_search_button_drop_me_off_here);
			waitFor("booking flow again", () -> screen() instanceof BookingFlowFragmentNew && screen().getView() != null);
		}
		// Waits for a provider list with status 0 and at least one item. An empty list keeps the
		// wait going, so a flow without companies times out here.
		waitFor("companies", () -> app.getProviderManager().getProviderList().getStatus() == 0 && !app.getProviderManager().getProviderList().getItems().isEmpty());
		idle();
		return (BookingFlowFragmentNew) screen();
	}

	private RecyclerView cards() {
		return screen().getView().findViewById(R.id.fragment_booking_flow_recycler_view_cards);
	}

	/**
	 * Returns the first laid-out child whose adapter card has the given type. Throws
	 * AssertionError naming the type when none of the children built at this size has it.
	 */
	private View card(BookingCardType type) {
		RecyclerView list = cards();
		// The list is measured 1080 px wide and up to 8000 px tall, then laid out by hand. This
		// way the RecyclerView has built child views for every card that fits in that height
		// before the loop reads them.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		BookingFlowNewRecyclerAdapter adapter = (BookingFlowNewRecyclerAdapter) list.getAdapter();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getChildAdapterPosition(list.getChildAt(i));
			// getChildAdapterPosition returns -1 for a child with no adapter position. The check
			// skips such children instead of passing -1 to the adapter.
			if (position >= 0 && adapter.getBookingCardAtPosition(position).getCardType() == type)
				return list.getChildAt(i);
		}
		throw new AssertionError("no " + type + " card shown");
	}

	private void clickCardView(BookingCardType type, int viewId) {
		card(type).findViewById(viewId).performClick();
		idle();
	}

	private void clickCard(BookingCardType type) {
		clickCardView(type, R.id.cardview);
	}

	private String cardText(BookingCardType type, int viewId) {
		return ((TextView) card(type).findViewById(viewId)).getText().toString();
	}

	/**
	 * Searches only fragments added directly to the activity's fragment manager. A fragment counts
	 * only while its dialog exists and is showing, and the first match is returned.
	 */
	@SuppressWarnings("unchecked")
	private <T extends DialogFragment> T dialog(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return (T) f;
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Clicks the row of a list in a dialog whose text contains the given words. */
	private static void clickRow(View root, int listId, String text) {
		// Without a click id, the row's view_card child is tapped.
		clickRow(root, listId, text, R.id.view_card);
	}

	/**
	 * Matching is by substring, so the first laid-out row with the text anywhere in any TextView
	 * wins. For example, "cash" in payByRegisteredCard picks the first row that mentions it.
	 * Throws AssertionError when no row matches.
	 */
	private static void clickRow(View root, int listId, String text, int clickId) {
		RecyclerView list = root.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text)) {
				View row = list.getChildAt(i);
				View card = row.findViewById(clickId);
				(card != null ? card : row).performClick();
				idle();
				return;
			}
		throw new AssertionError("no row with " + text);
	}

	/**
	 * Delegates to AppTest's predicate form of find and matches case-sensitively with contains.
	 */
	private static boolean find(View v, String text) {
		return find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text)) != null;
	}

	/** Confirms the booking and waits for the ride tracker; returns the job as the stand-in keeps it. */
	private JsonNode confirm() {
		shownConfirm().performClick();
		waitFor("ride tracker", () -> screen() instanceof RideTrackerFragment);
		JsonNode jobs = json(control("{\"action\":\"jobs\"}")).path("jobs");
		JsonNode job = jobs.get(jobs.size() - 1).path("job");
		long id = job.path("id").asLong();
		assertEquals(id, screen().getArguments().getLong("jobId"));
		waitFor("booked job in the tracker", () -> app.getBookerManager().getMyJobsTracker().getStampedJob(id) != null);
		return job;
	}

	/**
	 * Parses with Jackson 1's ObjectMapper. An IOException becomes an AssertionError, so tests can
	 * parse without declaring checked exceptions.
	 */
	static JsonNode json(String s) {
		try {
			return new ObjectMapper().readTree(s);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bookNowFromMapToRideTracker() {
		// With accs null the user has no company accounts. The test expects company 101, a "when"
		// of 0 since no time was chosen, and a first pay instruction of type 0.
		startSignedIn(null);
		openBookingFlow(STATION, null);
		JsonNode job = confirm();
		assertEquals(101, job.path("company_id").asInt());
		// The tolerance of 1e-4 degrees, about 11 m of latitude, allows for the pickup coming back
		// through the map camera.
		assertEquals(STATION[0], job.path("route").path("from").path("lat").asDouble(), 1e-4);
		assertEquals(0, job.path("when").asLong());
		assertEquals(0, job.path("extra").path("tags").path("clients").get(0).path("pay_info").path("instructions").get(0).path("type").asInt());
		// The latest dialog must be the booking success dialog, which is recognised by its OK
		// button id.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_booking_success_ok));
	}

	@Test
	public void bookForLaterWithDateAndTimePickers() {
		startSignedIn(null);
		openBookingFlow(STATION, null);
		View when = openDateDialog();
		when.findViewById(R.id.laterRadioButton).performClick();
		// Calendar.getInstance uses the default zone, which startSignedIn set to Europe/Oslo, so
		// "tomorrow" is the same day the app's pickers see.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(when, tomorrow);
		when.findViewById(R.id.timeLinearLayout).performClick();
		idle();
		// Tapping the time row opens a TimePickerDialog, which becomes the latest dialog.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		when.findViewById(R.id.booking_flow_when_dialog_ok).performClick();
		idle();
		JsonNode job = confirm();
		// The expected time keeps tomorrow's date and sets 14:30:00.000 local time. The pickers
		// set only the hour and minute, and the job's "when" is compared in milliseconds.
		tomorrow.set(Calendar.HOUR_OF_DAY, 14);
		tomorrow.set(Calendar.MINUTE, 30);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), job.path("when").asLong());
	}

	@Test
	public void chooseCompany() {
		startSignedIn(null);
		app.getDebuggingManager().toggleOn(null, 0, 0, false); // the debug dialog's "no branded company"
		// The debug toggle runs before openBookingFlow. The test waits until both companies' names
		// are in the dialog before it picks one.
		openBookingFlow(new double[] { 59.9225, 10.7578 }, null);
		clickCard(BookingCardType.COMPANY);
		View companies = dialog(BookingFlowCompanyDialogFragment.class).getView();
		waitFor("both companies", () -> find(companies, "Fjord Taxi") && find(companies, "Byen Drosje"));
		// Byen Drosje is chosen by name. The job must then carry company 102 and pidx 2 instead of
		// the default company 101.
		clickRow(companies, R.id.dialog_booking_company_recyclerview, "Byen Drosje", R.id.view_provider_list_item_cardview);
		// The company dialog's OK button uses the id dialog_booking_extra_dialog, the same id as
		// the extras dialog's OK.
		companies.findViewById(R.id.dialog_booking_extra_dialog).performClick();
		idle();
		JsonNode job = confirm();
		assertEquals(102, job.path("company_id").asInt());
		assertEquals(2, job.path("extra").path("tags").path("pidx").asInt());
	}

	/** Sets a seek bar of the extras dialog as a user's drag does. */
	private static void drag(View root, int seekBarId, int progress) {
		SeekBar bar = root.findViewById(seekBarId);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	@Test
	public void extrasPassengersBagsWheelchairAndVehicleType() {
		// The passenger bar counts from one passenger, so progress 5 becomes 6 passengers, while
		// bags 4 and wheelchairs 1 map straight through. Choosing the Van row is expected to give
		// vtype 2.
		startSignedIn(null);
		openBookingFlow(STATION, null);
		clickCard(BookingCardType.EXTRA);
		View extras = dialog(BookingFlowExtraDialogFragment.class).getView();
		clickRow(extras, R.id.vehicleTypeRecyclerView, "Van", R.id.view_vehicle_type_list_item_cardview);
		drag(extras, R.id.passengerAmountSeekBar, 5);
		drag(extras, R.id.bagAmountSeekBar, 4);
		drag(extras, R.id.wheelchairAmountSeekBar, 1);
		extras.findViewById(R.id.dialog_booking_extra_dialog).performClick();
		idle();
		JsonNode job = confirm();
		JsonNode tags = job.path("extra").path("tags");
		assertEquals(6, tags.path("passengers").asInt());
		assertEquals(4, tags.path("bags").asInt());
		assertEquals(1, tags.path("wc").asInt());
		assertEquals(2, job.path("extra").path("vtype").asInt());
	}

	@Test
	public void flightNumberForAnAirportPickup() {
		startSignedIn(null);
		openBookingFlow(AIRPORT, null);
		// At an airport pickup, the continue button is expected to be visible before any flight
		// number is entered.
		assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.fragment_booking_flow_button_continue).getVisibility());
		clickCard(BookingCardType.REQUIREMENTS);
		View req = dialog(BookingFlowRequirementsDialogFragment.class).getView();
		((EditText) req.findViewById(R.id.dialog_booking_requirements_edit_text_from)).setText("DY 1304");
		// The text typed into the "from" field ends up under extra.tags.nodes.from.flight in the
		// job.
		req.findViewById(R.id.dialog_booking_requirements_ok_button).performClick();
		idle();
		JsonNode job = confirm();
		assertEquals("DY 1304", job.path("extra").path("tags").path("nodes").path("from").path("flight").asText());
	}

	@Test
	public void notesAndPickupInfo() {
		// The two info texts reach the job as one "info" string: the pickup label and its text, a
		// newline, then the other-info label and its text.
		startSignedIn(null);
		openBookingFlow(STATION, null);
		clickCardView(BookingCardType.ROUTE, R.id.booking_flow_card_route_pickup_information);
		View pickupInfo = dialog(BookingFlowInfoDialogFragment.class).getView();
		((EditText) pickupInfo.findViewById(R.id.dialog_booking_info_edit_text)).setText("Track 19 exit");
		// The title counts typed characters against 140. "Track 19 exit" is 13 characters, so the
		// title ends in " (13/140)".
		assertEquals(activity.getString(R.string.Enter_extra_information) + " (13/140)",
				((TextView) pickupInfo.findViewById(R.id.dialog_booking_info_title_text)).getText().toString());
		pickupInfo.findViewById(R.id.dialog_booking_info_ok_button).performClick();
		idle();
		clickCard(BookingCardType.INFO);
		View notes = dialog(BookingFlowInfoDialogFragment.class).getView();
		((EditText) notes.findViewById(R.id.dialog_booking_info_edit_text)).setText("Two dogs");
		notes.findViewById(R.id.dialog_booking_info_ok_button).performClick();
		idle();
		JsonNode job = confirm();
		assertEquals(activity.getString(R.string.Pick_up_info) + ": Track 19 exit\n" + activity.getString(R.string.Other_info) + ": Two dogs",
				job.path("extra").path("info").asText());
	}

	@Test
	public void fareEstimateFromTheTariffFormulaOverTheRoute() {
		startSignedIn(null);
		openBookingFlow(STATION, PALACE);
		// Waits until the route updater's state is no longer 1 and the chosen provider has a fare,
		// so the price card below is read only after both are in.
		waitFor("route and fare", () -> app.getBookingManager().getRouteUpdater().getRouteState() != 1 && app.getBookingManager().getProviderListItem().mFare != null);
		idle();
		// The stand-in routes in a straight line: 1546 m. Fjord Taxi's formula: 49 for the first 1000 m,
		// then 1.45 for every started 100 m: 49 + 6 * 1.45 = 57.70.
		assertEquals(1546, app.getBookingManager().getRouteUpdater().getRoute().mDistance, 1);
		assertEquals("NOK 57.70", cardText(BookingCardType.ESTIMATED_PRICE, R.id.booking_flow_card_estimated_price_price).trim());
		JsonNode job = confirm();
		assertEquals(1546, job.path("route").path("dist").asDouble(), 1);
	}

	@Test
	public void payByRegisteredCard() {
		// Tapping the row containing "cash" opens the payment method dialog. There, the "4242" row
		// picks the card that startSignedIn registered.
		startSignedIn(null);
		openBookingFlow(STATION, null);
		clickCard(BookingCardType.PAYMENT);
		View payment = dialog(UpdatedBookingFlowPaymentDialogFragment.class).getView();
		clickRow(payment, R.id.recycler_view_payment_methods, "cash");
		View methods = dialog(PaymentPaymentMethodDialogFragment.class).getView();
		clickRow(methods, R.id.recycler_view_payment_methods, "4242");
		payment.findViewById(R.id.button_ok).performClick();
		idle();
		JsonNode job = confirm();
		// The first client's first instruction must be type 20. Its "data" field holds a JSON
		// string, which is parsed again to read the card.
		JsonNode pay = job.path("extra").path("tags").path("clients").get(0).path("pay_info").path("instructions").get(0);
		assertEquals(20, pay.path("type").asInt());
		JsonNode card = json(pay.path("data").asText());
		// Processor 3 matches the card's processor in startSignedIn's add_account command.
		assertEquals(3, card.path("processor").asInt());
		assertTrue(card.path("card_id").asLong() > 0);
	}

	/** The confirm button once it is shown, as a user can tap it only then. */
	private View shownConfirm() {
		// isShown also requires every ancestor to be visible, so this waits until the button can
		// really be seen, not just until its own visibility is set.
		waitFor("confirm button shown", () -> screen().getView().findViewById(R.id.fragment_booking_flow_button_confirm).isShown());
		return screen().getView().findViewById(R.id.fragment_booking_flow_button_confirm);
	}

	private boolean confirmShown() {
		// Unlike shownConfirm, this checks only the button's own visibility and returns at once,
		// so tests can assert that confirm is hidden.
		return screen().getView().findViewById(R.id.fragment_booking_flow_button_confirm).getVisibility() == View.VISIBLE;
	}

	private int nextUnmetCard() {
		// Gives the adapter's position for the next card to focus. Comparing it with
		// position(type) tells which card still needs input.
		return ((BookingFlowNewRecyclerAdapter) cards().getAdapter()).nextCardToFocus(false);
	}

	private int position(BookingCardType type) {
		// Goes through card(), so it lays the list out first and throws if the card is not shown.
		return cards().getChildAdapterPosition(card(type));
	}

	/**
	 * The seek bar counts from one passenger, so the progress is passengers - 1. For 6 passengers
	 * the bar is dragged to 5.
	 */
	private void chooseExtras(String vehicleType, int passengers) {
		clickCard(BookingCardType.EXTRA);
		View extras = dialog(BookingFlowExtraDialogFragment.class).getView();
		clickRow(extras, R.id.vehicleTypeRecyclerView, vehicleType, R.id.view_vehicle_type_list_item_cardview);
		drag(extras, R.id.passengerAmountSeekBar, passengers - 1);
		extras.findViewById(R.id.dialog_booking_extra_dialog).performClick();
		idle();
	}

	@Test
	public void extrasLimitedByTheVehicleTypesCapacity() {
		// A Sedan with 6 passengers must hide confirm and point back to the extras card. A Van
		// with 6 passengers is accepted.
		startSignedIn(null);
		openBookingFlow(STATION, null);
		// the seat bar reaches the largest vehicle version of the company: the van's 8 seats
		clickCard(BookingCardType.EXTRA);
		// The bar's top is one below the seat count, because progress 0 stands for one passenger.
		assertEquals(7, ((SeekBar) dialog(BookingFlowExtraDialogFragment.class).getView().findViewById(R.id.passengerAmountSeekBar)).getMax());
		dialog(BookingFlowExtraDialogFragment.class).dismiss();
		idle();
		chooseExtras("Sedan", 6);
		assertFalse(confirmShown());
		assertEquals(position(BookingCardType.EXTRA), nextUnmetCard());
		// With confirm hidden, the continue button is pressed before the second extras choice.
		screen().getView().findViewById(R.id.fragment_booking_flow_button_continue).performClick();
		chooseExtras("Van", 6);
		assertTrue(shownConfirm().isShown());
	}

	private View openDateDialog() {
		clickCard(BookingCardType.TIME);
		return dialog(BookingFlowDateDialogFragment.class).getView();
	}

	/** Picks the day in the date dialog's picker, as a user does. */
	private static void pickDate(View when, Calendar day) {
		when.findViewById(R.id.dateLinearLayout).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void laterTimeRequiredWhenAsapDisabledAndPastTimeRefused() {
		// The static flag is set before openBookingFlow so the flow opens with it in force.
		// Confirm stays hidden and TIME is the next unmet card.
		startSignedIn(null);
		CyriDorAppSettings.isAsapDisabled = true; // the brand's asap_disabled
		openBookingFlow(STATION, null);
		assertFalse(confirmShown());
		assertEquals(position(BookingCardType.TIME), nextUnmetCard());
		View when = openDateDialog();
		// With asap disabled, "now" is disabled and the radio group hidden. Pressing OK without a
		// choice still makes the booking a later one and shows confirm.
		assertFalse(when.findViewById(R.id.nowRadioButton).isEnabled());
		assertEquals(View.GONE, when.findViewById(R.id.whenRadioGroup).getVisibility());
		when.findViewById(R.id.booking_flow_when_dialog_ok).performClick();
		idle();
		assertTrue(app.getBookingManager().isLater());
		assertTrue(confirmShown());

		when = openDateDialog();
		// Picking yesterday puts the booking time in the past. The confirm attempt must then end
		// in the too-short-notice alert, with the booking flow still on screen.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(when, yesterday);
		when.findViewById(R.id.booking_flow_when_dialog_ok).performClick();
		idle();
		shownConfirm().performClick();
		waitFor("refusal", () -> ShadowAlertDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.booker_error_too_short_notice), shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertTrue(screen() instanceof BookingFlowFragmentNew);
	}

	@Test
	public void bookerErrorsShownAsTheAppShowsThem() {
		// The user is created unverified, so once phone verification is required, confirm leads to
		// VerificationFragment.
		startSignedIn(null, false);
		openBookingFlow(STATION, null);
		// Each row holds a vehicle id, then the latitude and longitude the finally block moves
		// that vehicle back to.
		double[][] fleet = { { 7, 59.9139, 10.739 }, { 12, 59.908, 10.76 }, { 21, 59.921, 10.725 } };
		// The finally block undoes the vehicle moves and the brand setting even when an assertion
		// fails. Later tests then start from the positions recorded in fleet, with verification
		// not required.
		try {
			for (double[] v : fleet) // all of Fjord Taxi's cars on a trip to Bergen
				control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":" + (int) v[0] + ",\"lat\":60.39,\"lng\":5.32}");
			View confirm = shownConfirm();
			confirm.performClick();
			waitFor("no vehicle", () -> ShadowAlertDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
			assertEquals(activity.getString(R.string.booker_error_no_available_vehicle), shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestDialog().dismiss();

			control("{\"action\":\"brand_setting\",\"name\":\"require_phone_verification\",\"value\":true}");
			// The same confirm button is pressed again after the brand setting changes. Because
			// the user is unverified, the app now moves to VerificationFragment.
			confirm.performClick();
			waitFor("phone verification", () -> screen() instanceof VerificationFragment);
		} finally {
			control("{\"action\":\"brand_setting\",\"name\":\"require_phone_verification\",\"value\":false}");
			// The id is cast to int so it is written as 7 rather than 7.0 in the JSON.
			for (double[] v : fleet)
				control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":" + (int) v[0] + ",\"lat\":" + v[1] + ",\"lng\":" + v[2] + "}");
		}
	}

	@Test
	public void companyAccountRequirementsEnforced() {
		// ACME's single requirement field is extra.acc_extra.reference, and that is where the
		// reference typed here must appear in the job.
		startSignedIn(ACME);
		openBookingFlow(STATION, null);
		clickCard(BookingCardType.PAYMENT);
		View payment = dialog(UpdatedBookingFlowPaymentDialogFragment.class).getView();
		// The personal-payment row opens the booking type dialog. There, "Acme AS" selects the
		// company account and brings up its requirements dialog.
		clickRow(payment, R.id.recycler_view_payment_methods, activity.getString(R.string.payment_personal));
		clickRow(dialog(PaymentBookingTypeDialogFragment.class).getView(), R.id.recycler_view_booking_types, "Acme AS");
		View req = dialog(PaymentAccountRequirementsDialogFragment.class).getView();
		// Pressing OK with the reference empty must set an error on the field and leave no account
		// selected.
		req.findViewById(R.id.button_ok).performClick();
		idle();
		assertNotNull(((EditText) req.findViewById(R.id.edit_text_requirement_reference)).getError());
		assertEquals(null, app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount());
		((EditText) req.findViewById(R.id.edit_text_requirement_reference)).setText("PO-77");
		req.findViewById(R.id.button_ok).performClick();
		idle();
		payment.findViewById(R.id.button_ok).performClick();
		idle();
		// After a valid reference and OK, the payment card shows the bill-account text. The job
		// then carries instruction type 10 with account_id 501, which is ACME's id.
		assertEquals(activity.getString(R.string.payment_bill_account), cardText(BookingCardType.PAYMENT, R.id.booking_flow_card_payment_text_view_payment_method));
		JsonNode job = confirm();
		JsonNode tags = job.path("extra").path("tags");
		assertEquals(10, tags.path("clients").get(0).path("pay_info").path("instructions").get(0).path("type").asInt());
		assertEquals(501, tags.path("clients").get(0).path("pay_info").path("instructions").get(0).path("data").path("account_id").asInt());
		assertEquals("PO-77", tags.path("acc_extra").path("reference").asText());
	}

	@Test
	public void missingAccountFieldsRefusedAndAskedFor() {
		startSignedIn(ACME);
		// Set before openBookingFlow, so the app has ACME's account 501 selected instead of
		// personal payment.
		CyriDorAppSettings.accountBookingDisablePersonal = true; // the brand's account_booking_forced
		openBookingFlow(STATION, null);
		assertEquals(501, app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount().mId);
		shownConfirm().performClick();
		// dialog() throws AssertionError rather than returning null while the dialog is not yet
		// shown, so the lambda catches it and keeps waiting.
		waitFor("the account's fields asked for", () -> {
			try {
				return dialog(PaymentAccountRequirementsDialogFragment.class) != null;
			} catch (AssertionError e) {
				return false;
			}
		});
		// Besides opening the requirements dialog, the refusal shows a toast with the
		// invalid-field message.
		assertEquals(activity.getString(R.string.booker_error_invalid_field), ShadowToast.getTextOfLatestToast());
		View req = dialog(PaymentAccountRequirementsDialogFragment.class).getView();
		((EditText) req.findViewById(R.id.edit_text_requirement_reference)).setText("PO-78");
		req.findViewById(R.id.button_ok).performClick();
		idle();
		assertEquals("PO-78", confirm().path("extra").path("tags").path("acc_extra").path("reference").asText());
	}

	@Test
	public void confirmSignedOutSignsInFirst() {
		// The account is added but no credentials are stored, so launch() starts the app signed
		// out.
		String out = "out" + System.nanoTime() + "@example.com";
		addAccount(out, "secret12");
		launch();
		openBookingFlow(STATION, null);
		shownConfirm().performClick();
		idle();
		// Confirming while signed out first shows a CustomConfirmDialog, and its OK leads to
		// SigninFragment.
		dialog(CustomConfirmDialog.class).getView().findViewById(R.id.dialog_custom_confirm_ok_button).performClick();
		idle();
		assertTrue(screen() instanceof SigninFragment);
		((EditText) activity.findViewById(R.id.emailEditText)).setText(out);
		((EditText) activity.findViewById(R.id.passwordEditText)).setText("secret12");
		// The button with id createAccountButton submits the form. The wait then needs both an
		// open session and a return to the booking flow.
		activity.findViewById(R.id.createAccountButton).performClick();
		waitFor("back to the booking", () -> app.getClientSessionManager().isSessionOpen() && screen() instanceof BookingFlowFragmentNew);
		assertEquals("Ann Berg", confirm().path("client").path("name").asText());
	}
}
