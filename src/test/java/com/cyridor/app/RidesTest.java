/*
 * Drives the signed-in app through its ride screens: My bookings, the ride tracker, cancelling,
 * sharing a status link, signalling the driver, and the receipt with its rating. Each test first
 * calls signIn, which creates a fresh account and starts the app with saved credentials. It then
 * books through BookerManager with book and moves each ride through its states with control
 * commands such as assign, arrive, pickup, close and cancel. Screens are reached by clicking
 * drawer rows and job cards, and read through top and view, which look in the fragment currently
 * in the container. After each test, endOpenRides restores the default time zone and cancels that
 * user's jobs whose status has bit 0x10000 set.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.DriverEnlargeActivity;
import com.cyridor.app.base.activity.SignalActivity;
import com.cyridor.app.base.dialog.BookingReceiptRateFragment;
import com.cyridor.app.base.fragment.MyBookingsFragment;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobRating;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.Route;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 26-29, 31, 32: my bookings, tracking a ride, cancel, share status, signal, receipt and rating. */
public class RidesTest extends AppTest {
	/**
	 * Set by signIn; every helper reads views through this activity.
	 */
	BaseActivity activity;
	CyriDorAppBase app;
	/**
	 * Written by the booking callback; book resets it to 0 first, so waitFor only sees the new id.
	 */
	long bookedId;
	static int users;
	/**
	 * The current test's account; endOpenRides matches jobs by it.
	 */
	String user;

	/** Ends the rides a test leaves open, so their vehicles are free for the next. */
	static final TimeZone PHONE_ZONE = TimeZone.getDefault();

	@After
	public void endOpenRides() throws Exception {
		// Undoes the switch to Europe/Oslo made by the My bookings test, which would otherwise
		// carry into later tests.
		TimeZone.setDefault(PHONE_ZONE);
		// Scans the jobs reply for entries owned by this test's user, capturing each job id and
		// the first status number in its state.
		Matcher m = Pattern.compile("\\{\"job_id\":(\\d+),\"owner\":\"" + user + "\",\"state\":\\{\"status\":(\\d+)").matcher(control("{\"action\":\"jobs\"}"));
		// Only jobs whose status has bit 0x10000 set are canceled: 65537 (0x10001) is, 262144
		// (0x40000) is not.
		while (m.find())
			if ((Integer.parseInt(m.group(2)) & 0x10000) != 0)
				control("cancel", Long.parseLong(m.group(1)));
	}

	/** Signs in with saved credentials, as job 0 does. */
	void signIn() {
		// Pre-increment makes the first account rides1.
		user = "rides" + (++users) + "@example.com";
		addAccount(user, "secret12");
		Application context = RuntimeEnvironment.getApplication();
		// the user lets the app see the location and make calls
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE);
		// Saving the username and password in the app's preferences lets startApp sign in by
		// itself, the path of a returning user, without the sign-in screen.
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, user)
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		// The sign-in from saved credentials completes asynchronously.
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}

	long book() throws Exception {
		return book(0);
	}

	/** Books a ride with Fjord Taxi for the given time (0: now), as BookingFlowFragmentNew.book does; returns the job id. */
	long book(long when) throws Exception {
		ClientJob job = ClientJob.createDefault();
		// 0 books for now; any other value is a scheduled time in milliseconds, as book(later)
		// passes.
		job.mScheduledWhen = when;
		job.mRoute = new Route();
		job.mRoute.mFrom = new Coords(10.7522, 59.9139);
		job.mRoute.mFromText = "Karl Johans gate 1, Oslo";
		job.mRoute.mTo = new Coords(10.7275, 59.9170);
		job.mRoute.mToText = "Aker Brygge, Oslo";
		// Route points again give the endpoints scaled by 1,000,000, with the 59.x value first.
		job.mRoute.mRoutePoints = new ArrayList<>(Arrays.asList(59913900, 10752200, 59917000, 10727500));
		job.mCompanyId = 101;
		job.mAccount.mSource = 18;
		JobClientInfo client = new JobClientInfo();
		client.client_id = app.getClientSessionManager().getProfile().mId;
		client.name = app.getClientSessionManager().getProfile().getFullName();
		client.pay_info = new ClientPaymentInfo();
		// Unlike PushTest.bookRide, this adds one payment instruction of type 0 to the client's
		// payment info.
		PaymentInstruction cash = new PaymentInstruction();
		cash.type = 0;
		client.pay_info.instructions.add(cash);
		job.getExtra().setJsonTags(new JSONObject().put("passengers", 1).put("bags", 0).put("wc", 0).put("pidx", 1)
				.put("pname", "Fjord Taxi").put("clients", new JSONArray().put(JSONMapper.toJSON(client))));
		// Reset before booking so that an id left over from an earlier book call can't satisfy the
		// wait.
		bookedId = 0;
		app.getBookerManager().book(job.toJSON(), null, new BookerManager.BookerResponseHandler() {
			public void onBookingSuccess(long id) { bookedId = id; }
			public int onBookingFail(int code) { throw new AssertionError("booking failed " + code); }
			public void onCancelSuccess(long id) {}
			public void onCancelFail(int code) {}
			public void onRouteUpdateSuccess(long id) {}
			public void onRouteUpdateFail(int code) {}
			public void onJoinJobSuccess(RideShareTicket ticket, ClientJob j) {}
		});
		waitFor("booking", () -> bookedId != 0);
		return bookedId;
	}

	/** Clicks the drawer row titled with the given string. */
	void drawer(int titleRes) {
		// Only rows the RecyclerView has attached are searched; a row that is not laid out is not
		// found, and the method ends in an AssertionError.
		RecyclerView list = activity.findViewById(R.id.drawer_recycler);
		String title = activity.getString(titleRes);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = row.findViewById(R.id.drawerItemText);
			if (text != null && title.contentEquals(text.getText())) {
				// The click goes to the row's drawerlistitem view, and idle lets the resulting
				// fragment change run.
				row.findViewById(R.id.drawerlistitem).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	Fragment top() {
		// The fragment shown in the main container; every screen check goes through it.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static View findText(View v, String s) {
		// Matches exact text among TextViews that are shown, so a hidden view with the same text
		// is skipped.
		return find(v, x -> x instanceof TextView && s.contentEquals(((TextView) x).getText()) && x.isShown());
	}

	@Test
	public void myBookingsListsActiveAndClosedJobs() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo")); // the phone's, as the company's
		signIn();
		drawer(R.string.booked_rides);
		// Before any booking, the active list shows its info card instead of rows.
		waitFor("the info card of an empty active list", () -> top() instanceof MyBookingsFragment
				&& top().getView().findViewById(R.id.fragment_bookings_active_info_layout).isShown());
		drawer(R.string.Make_booking);
		long done = book();
		// The first ride goes through assign, pickup and close, so it ends up in the closed list.
		control("assign", done);
		control("pickup", done);
		control("close", done);
		// Rounds now down to a whole minute and adds 60: now = 1,000,000,123 ms gives 16666 + 60 =
		// 16726 minutes, or 1,003,560,000 ms, exactly one minute boundary an hour ahead.
		long later = (System.currentTimeMillis() / 60000 + 60) * 60000;
		long open = book(later);
		drawer(R.string.booked_rides);
		assertTrue(top() instanceof MyBookingsFragment);
		// Job cards show the id as "#" followed by the number.
		waitFor("active job listed", () -> findText(top().getView(), "#" + open) != null);
		String completed = activity.getString(R.string.job_status_closed);
		// Both checks are needed: the card must exist and already show the closed status text,
		// which can arrive after the card itself.
		waitFor("closed job listed", () -> findText(top().getView(), "#" + done) != null
				&& findText(card(findText(top().getView(), "#" + done)), completed) != null);
		View closedCard = card(findText(top().getView(), "#" + done));
		TextView price = closedCard.findViewById(R.id.view_closed_job_list_item_price);
		// The closed card's price must read like NOK 123,45 or NOK 123.45; either separator
		// passes.
		assertTrue(price.getText().toString(), price.getText().toString().matches("NOK \\d+[.,]\\d\\d"));
		assertTrue(findText(card(findText(top().getView(), "#" + open)), activity.getString(R.string.job_state_inactive)) != null);
		java.text.SimpleDateFormat local = new java.text.SimpleDateFormat("HH:mm");
		// SimpleDateFormat uses the default zone, Europe/Oslo here, so the card's HH:mm must match
		// the scheduled time in that zone; because later falls on a whole minute, nothing is lost
		// to rounding.
		assertEquals(local.format(later), ((TextView) card(findText(top().getView(), "#" + open)).findViewById(R.id.view_active_job_list_item_time)).getText().toString());
		// the list follows the dispatch while it is shown
		assertTrue(control("{\"action\":\"assign\",\"job_id\":" + open + ",\"cid\":101,\"vid\":12}").contains("\"ok\":true"));
		String callout = activity.getString(R.string.job_state_callout);
		waitFor("assigned job shown", () -> findText(card(findText(top().getView(), "#" + open)), callout) != null);
		// a closed ride's card opens its receipt
		closedCard.performClick();
		idle();
		assertTrue(top() instanceof BookingReceiptRateFragment);
		view(R.id.alert_dialog_booking_receipt_rate_button_back).performClick();
		idle();
		// Leaving for the booking screen and coming back checks that the lists load again on a
		// second visit.
		drawer(R.string.Make_booking);
		drawer(R.string.booked_rides);
		waitFor("the rides listed on a second visit", () -> top() instanceof MyBookingsFragment && findText(top().getView(), "#" + done) != null);
	}

	/** Opens My bookings and taps the active job's card, as a user reaches the ride tracker. */
	RideTrackerFragment track(long id) {
		drawer(R.string.booked_rides);
		waitFor("job listed", () -> findText(top().getView(), "#" + id) != null);
		// The job's card is found by its "#id" text and clicked like a user's tap.
		card(findText(top().getView(), "#" + id)).performClick();
		idle();
		assertTrue(top() instanceof RideTrackerFragment);
		return (RideTrackerFragment) top();
	}

	static View card(View v) {
		// Climbs parents until a CardView; a view outside any card ends in an exception instead of
		// a result.
		while (!(v instanceof CardView))
			v = (View) v.getParent();
		return v;
	}

	String stateText() {
		// The ride tracker's state line; waitForState compares its full text with a string
		// resource.
		return ((TextView) top().getView().findViewById(R.id.pane_aride_state_txt)).getText().toString();
	}

	void waitForState(int res) {
		String want = activity.getString(res);
		// Polls, because state changes arrive from the server asynchronously.
		waitFor(want, () -> want.equals(stateText()));
	}

	@Test
	public void trackRideShowsDriverAndStateChanges() throws Exception {
		signIn();
		long id = book();
		track(id);
		// A fresh booking starts inactive, and its cancel button is shown.
		waitForState(R.string.job_state_inactive);
		assertEquals(View.VISIBLE, view(R.id.trackRideCancelButton).getVisibility());
		// the phone has an app that places calls
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+4790000007"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.example.dialer";
		dialer.activityInfo.name = "Dialer";
		// Registering this resolver makes ACTION_CALL for the driver's number resolve to an
		// activity, so the call intent checked below has a target.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(call, dialer);
		// Assigns vehicle 7 of company 101; the phone, name and avatar asserted below are what the
		// server holds for that driver.
		assertTrue(control("{\"action\":\"assign\",\"job_id\":" + id + ",\"cid\":101,\"vid\":7}").contains("\"ok\":true"));
		waitForState(R.string.job_state_callout);
		assertEquals(View.VISIBLE, view(R.id.trackRideCancelButton).getVisibility());
		waitFor("driver shown", () -> "+4790000007".contentEquals(((TextView) view(R.id.pane_activeride_driver_phone_number)).getText()));
		assertTrue(((TextView) view(R.id.pane_activeride_driver_text)).getText().toString().startsWith("Kari"));
		view(R.id.pane_activeride_call_driver_button).performClick();
		// The call button starts ACTION_CALL with a tel: URI of the number shown.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:+4790000007", started.getDataString());
		waitFor("driver picture", () -> view(R.id.vinfo_driver_image_full).isShown());
		view(R.id.vinfo_driver_image_full).performClick();
		started = shadowOf(activity).getNextStartedActivity();
		// Clicking the picture starts an intent that carries the avatar file name; that intent is
		// then used to build DriverEnlargeActivity.
		assertEquals("driver-5007.png", started.getStringExtra("avatar"));
		DriverEnlargeActivity enlarge = Robolectric.buildActivity(DriverEnlargeActivity.class, started).setup().get();
		waitFor("enlarged picture", () -> enlarge.findViewById(R.id.vinfo_driver_image_full).isShown());
		// Tapping the enlarged picture's root layout finishes that activity.
		enlarge.findViewById(R.id.root_linear_layout).performClick();
		assertTrue(enlarge.isFinishing());
		control("arrive", id);
		waitForState(R.string.job_state_waiting);
		// Once the driver has arrived, and after pickup, the cancel button is gone.
		assertEquals(View.GONE, view(R.id.trackRideCancelButton).getVisibility());
		control("pickup", id);
		waitForState(R.string.job_state_pob);
		assertEquals(View.GONE, view(R.id.trackRideCancelButton).getVisibility());
		control("close", id);
		// Closing the ride switches the tracker to the receipt with no tap, and the price text is
		// filled in afterwards.
		waitFor("receipt opens by itself", () -> top() instanceof BookingReceiptRateFragment);
		waitFor("total price", () -> ((TextView) view(R.id.alert_dialog_booking_receipt_rate_text_view_total_price)).getText().length() > 0);
	}

	void control(String action, long id) {
		// Sends one job command over the control channel and fails with the reply unless it
		// reports ok.
		String r = control("{\"action\":\"" + action + "\",\"job_id\":" + id + "}");
		assertTrue(r, r.contains("\"ok\":true"));
	}

	View view(int id) {
		return top().getView().findViewById(id);
	}

	@Test
	public void cancelBookingFromTracker() throws Exception {
		signIn();
		long id = book();
		track(id);
		waitForState(R.string.job_state_inactive);
		view(R.id.trackRideCancelButton).performClick();
		idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("cancel confirmed", () -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.Ride_successfully_canceled)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// canceled by the client, and the app goes back to My bookings where the closed list shows it so
		assertTrue(control("{\"action\":\"jobs\"}").contains("\"status\":" + (0x40000 | 0x80000)));
		assertTrue(top() instanceof MyBookingsFragment);
		// The closed list labels the job with the canceled status text, which is matched here
		// instead of the id.
		waitFor("canceled job listed", () -> findText(top().getView(), activity.getString(R.string.job_status_canceled)) != null);
		// a canceled ride has no receipt: the server refuses to mail one, and the app says so
		card(findText(top().getView(), activity.getString(R.string.job_status_canceled))).performClick();
		idle();
		// The receipt loads first; the email button is pressed only once the loading view is gone.
		waitFor("the receipt's loading ended", () -> !view(R.id.alert_dialog_booking_receipt_rate_view_loading).isShown());
		view(R.id.alert_dialog_booking_receipt_rate_button_email_receipt).performClick();
		waitFor("email refused", () -> activity.getString(R.string.Could_not_send_email).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareRideStatusLink() throws Exception {
		signIn();
		long id = book();
		track(id);
		waitForState(R.string.job_state_inactive);
		view(R.id.shareStatusButton).performClick();
		// The share button starts its chooser asynchronously, so the test waits until a start is
		// queued.
		waitFor("share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must be a tracking link on the local test server that ends in a
		// word-character token.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches("http://127\\.0\\.0\\.1:\\d+/standin/track/\\w+"));
	}

	@Test
	public void signalTheDriver() throws Exception {
		signIn();
		long id = book();
		track(id);
		// Signal is pressed right after the tracker opens, with the ride still unassigned.
		view(R.id.act_trackride_signal_btn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignalActivity.class.getName(), started.getComponent().getClassName());
		SignalActivity signal = Robolectric.buildActivity(SignalActivity.class, started).setup().get();
		assertTrue(signal.findViewById(R.id.act_signal_0_layout).isShown());
		// Advances the main looper's clock by 800 ms and runs what was scheduled in that span; by
		// then the activity has switched from the first layout to the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(signal.findViewById(R.id.act_signal_1_layout).isShown());
		assertEquals(View.GONE, signal.findViewById(R.id.act_signal_0_layout).getVisibility());
	}

	int stars() {
		int n = 0;
		// Counts star buttons whose drawable came from star_selected; pressing the fourth button,
		// starButton3, selects stars 0 to 3, so the count is 4.
		for (int star : new int[] { R.id.starButton0, R.id.starButton1, R.id.starButton2, R.id.starButton3, R.id.starButton4 })
			if (shadowOf(((ImageView) view(star)).getDrawable()).getCreatedFromResId() == R.drawable.star_selected)
				n++;
		return n;
	}

	/**
	 * A closed ride's receipt mails itself on request. An unrated ride (0) takes stars; 4 stars go to the
	 * server as 80 and come back as 4 read-only stars.
	 */
	@Test
	public void receiptEmailsAndRatesStarsToHundredAndBack() throws Exception {
		signIn();
		long id = book();
		control("assign", id);
		control("pickup", id);
		control("close", id);
		drawer(R.string.booked_rides);
		waitFor("closed job listed", () -> findText(top().getView(), "#" + id) != null);
		card(findText(top().getView(), "#" + id)).performClick();
		idle();
		// The please-rate text appears once the rating has loaded for this still unrated ride.
		waitFor("rating loaded", () -> view(R.id.alert_dialog_booking_receipt_rate_text_view_please_rate).isShown());
		view(R.id.alert_dialog_booking_receipt_rate_button_email_receipt).performClick();
		waitFor("email sent", () -> activity.getString(R.string.Email_sent).equals(ShadowToast.getTextOfLatestToast()));
		// The server's outbox must hold a mail that names this ride.
		assertTrue(control("{\"action\":\"outbox\"}").contains("receipt for ride " + id));
		assertEquals(0, stars());
		view(R.id.starButton3).performClick();
		assertEquals(4, stars());
		// Going back sends the chosen rating, which is then read from the server directly.
		view(R.id.alert_dialog_booking_receipt_rate_button_back).performClick();
		idle();
		// -1 marks that no reply has come yet, so waitFor passes only once the stored value is 80.
		int[] rating = { -1 };
		app.getBookerManager().getRating(id, new BookerManager.RatingResponseHandler() {
			public void onGetRatingSuccess(JobRating r) { rating[0] = r.rating; }
			public void onGetRatingFail(int code) {}
			public void onSetRatingSuccess(long jobid) {}
			public void onSetRatingFail(int code) {}
		});
		waitFor("rating stored", () -> rating[0] == 80);
		waitFor("back in My bookings", () -> findText(top().getView(), "#" + id) != null);
		card(findText(top().getView(), "#" + id)).performClick();
		idle();
		waitFor("rating shown", () -> view(R.id.alert_dialog_booking_receipt_rate_text_view_you_rated).isShown());
		assertEquals(4, stars());
		// Pressing the fifth star must leave the count at 4.
		view(R.id.starButton4).performClick();
		assertEquals(4, stars());
	}

	/** A ride the dispatch cancels is announced, and no longer offers a cancel. */
	@Test
	public void rideCanceledByDispatchIsAnnounced() throws Exception {
		signIn();
		long id = book();
		track(id);
		waitForState(R.string.job_state_inactive);
		// The cancel comes over the control channel, not from the app, while the tracker is open.
		control("cancel", id);
		waitFor("canceled dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.your_ride_was_canceled)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The state line shows the canceled status text.
		assertEquals(activity.getString(R.string.job_status_canceled), stateText());
		assertEquals(View.GONE, view(R.id.trackRideCancelButton).getVisibility());
	}
}
