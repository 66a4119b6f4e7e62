package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew.BookingCardType;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 13-20: the booking flow, from "Pick me up here" on the map to the booked job in the ride tracker. */
@Config(qualifiers = "w411dp-h1600dp")
public class BookingTest extends AppTest {
	static final double[] STATION = { 59.9111, 10.7528 }, PALACE = { 59.9169, 10.7276 }, AIRPORT = { 60.1939, 11.1004 };

	private BaseActivity activity;
	private CyriDorAppBase app;

	private void startSignedIn(String accs) {
		control("{\"action\":\"add_account\",\"username\":\"bo@example.com\",\"password\":\"secret12\",\"first_name\":\"Bo\",\"last_name\":\"Lund\""
				+ ",\"phone\":\"+4791234567\",\"country\":\"NO\",\"verified\":true" + (accs == null ? "" : ",\"accs\":" + accs) + "}");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, "bo@example.com")
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Moves the map stand-in's camera to a point and presses the map screen's pickup (or drop-off) button. */
	private void pickOnMap(double[] at, int buttonId) {
		waitFor("map screen", () -> screen() instanceof MapSearchFragment && screen().getView() != null);
		MapSearchFragment map = (MapSearchFragment) screen();
		SupportMapFragment mapFragment = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map);
		GoogleMap[] gm = new GoogleMap[1];
		mapFragment.getMapAsync(m -> gm[0] = m);
		waitFor("map", () -> gm[0] != null);
		gm[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(at[0], at[1]), gm[0].getCameraPosition().zoom));
		idle();
		View button = map.getView().findViewById(buttonId);
		waitFor("address at the pin", () -> button.isClickable() && button.isShown());
		button.performClick();
		idle();
	}

	/** From the map screen to the booking flow with a pickup (and a destination, when given). */
	private BookingFlowFragmentNew openBookingFlow(double[] pickup, double[] destination) {
		pickOnMap(pickup, R.id.fragment_map_search_button_pick_me_up_here);
		waitFor("booking flow", () -> screen() instanceof BookingFlowFragmentNew);
		if (destination != null) {
			clickCardView(BookingCardType.ROUTE, R.id.booking_flow_card_route_destination);
			pickOnMap(destination, R.id.fragment_map_search_button_drop_me_off_here);
			waitFor("booking flow again", () -> screen() instanceof BookingFlowFragmentNew && screen().getView() != null);
		}
		waitFor("companies", () -> app.getBookingManager().getProviderListItem() != null);
		idle();
		return (BookingFlowFragmentNew) screen();
	}

	private RecyclerView cards() {
		return screen().getView().findViewById(R.id.fragment_booking_flow_recycler_view_cards);
	}

	private View card(BookingCardType type) {
		RecyclerView list = cards();
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		BookingFlowNewRecyclerAdapter adapter = (BookingFlowNewRecyclerAdapter) list.getAdapter();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getChildAdapterPosition(list.getChildAt(i));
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

	@SuppressWarnings("unchecked")
	private <T extends DialogFragment> T dialog(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
				return (T) f;
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Clicks the row of a list in a dialog whose text contains the given words. */
	private static void clickRow(View root, int listId, String text) {
		RecyclerView list = root.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text)) {
				View row = list.getChildAt(i);
				View card = row.findViewById(R.id.view_card);
				(card != null ? card : row).performClick();
				idle();
				return;
			}
		throw new AssertionError("no row with " + text);
	}

	private static boolean find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Confirms the booking and waits for the ride tracker; returns the job as the stand-in keeps it. */
	private JsonNode confirm() {
		View confirm = screen().getView().findViewById(R.id.fragment_booking_flow_button_confirm);
		waitFor("confirm button", () -> confirm.getVisibility() == View.VISIBLE);
		confirm.performClick();
		waitFor("ride tracker", () -> screen() instanceof RideTrackerFragment);
		JsonNode jobs = json(control("{\"action\":\"jobs\"}")).path("jobs");
		JsonNode job = jobs.get(jobs.size() - 1).path("job");
		long id = job.path("id").asLong();
		assertEquals(id, screen().getArguments().getLong("jobId"));
		waitFor("booked job in the tracker", () -> app.getBookerManager().getMyJobsTracker().getStampedJob(id) != null);
		return job;
	}

	static JsonNode json(String s) {
		try {
			return new ObjectMapper().readTree(s);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bookNowFromMapToRideTracker() {
		startSignedIn(null);
		openBookingFlow(STATION, null);
		JsonNode job = confirm();
		assertEquals(101, job.path("company_id").asInt());
		assertEquals(STATION[0], job.path("route").path("from").path("lat").asDouble(), 1e-4);
		assertEquals(0, job.path("when").asLong());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
