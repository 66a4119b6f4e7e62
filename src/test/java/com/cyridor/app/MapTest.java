package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.datatypes.ridepoint.CustomLocation;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8-12: the map booking screen, from the app's start against the stand-ins. */
@Config(shadows = MapTest.ThreadedFilter.class)
public class MapTest extends AppTest {
	/**
	 * Robolectric's own Filter shadow filters on the calling thread; a device filters on a worker
	 * thread, which the Places autocomplete needs (it waits for its task there). This shadow
	 * replaces it and leaves Filter's own code to run.
	 */
	@Implements(android.widget.Filter.class)
	public static class ThreadedFilter {
	}

	BaseActivity activity;
	CyriDorAppBase app;

	/** A new account whose credentials the app has saved; returns its id. */
	static long account(String user) {
		String reply = control("{\"action\":\"add_account\",\"username\":\"" + user + "\",\"password\":\"secret12\""
				+ ",\"first_name\":\"Ann\",\"last_name\":\"Berg\",\"phone\":\"+4791234567\",\"verified\":true}");
		long id = Long.parseLong(reply.replaceAll(".*\"id\":(\\d+).*", "$1"));
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, user)
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		return id;
	}

	/** Starts the app, which signs in with the saved credentials. */
	void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}

	/** The account's favourites as the server keeps them (they come with a sign-in). */
	static String serverFavorites(String user) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort() + "/TaxiServer/user").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("{\"method\":\"login\",\"data\":{\"api\":3,\"email\":\"" + user + "\",\"pwd\":\"secret12\"}}").getBytes("UTF-8"));
			return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data").optString("favorites");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the positive button of the dialog shown last. */
	static void confirmDialog() {
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Clicks the item with this title in the popup menu shown last. */
	static void clickMenuItem(String title) {
		java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
		android.widget.ListView menu = findList(roots.get(roots.size() - 1));
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(title)) {
				menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
				idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	static android.widget.ListView findList(View v) {
		if (v instanceof android.widget.ListView)
			return (android.widget.ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	static int users;

	static String user() {
		return "ann" + ++users + "@example.com";
	}

	/** The screen on top: screens are added over each other in one container. */
	android.support.v4.app.Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	View view(int id) {
		return current().getView().findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	Object cam() {
		try { java.lang.reflect.Field f = MapSearchFragment.class.getDeclaredField("mapController"); f.setAccessible(true);
		com.cyridor.devicetracker.datatypes.Coords c = ((com.cyridor.passenger.app.map.MapController) f.get(current())).getCameraCoords(); return c == null ? null : c.lat + "," + c.lon; } catch (Exception e) { return e; }
	}

	String addressName() {
		return text(R.id.view_address_search_text_view_name);
	}

	/** Drags the map view by (dx, dy) pixels, as a finger would. */
	void drag(float dx, float dy) {
		View touch = (View) current().getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map).getView().getParent();
		float x = touch.getWidth() / 2f, y = touch.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	static void idleMs(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The address list row whose first line starts with text, or null. */
	View row(String text) {
		android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view(R.id.view_address_search_recycler_view_addresses);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (((TextView) child.findViewById(R.id.list_item_address_text_view_description)).getText().toString().startsWith(text))
				return child;
		}
		return null;
	}

	void type(String text) {
		((android.widget.EditText) view(R.id.view_address_search_edit_text_search)).setText(text);
	}

	/** Job 9: a typed search lists places from the Places stand-in; the chosen one is resolved and set as pickup. */
	@Test
	public void searchAnAddress() {
		account(user());
		start();
		waitFor("first reverse geocode", () -> addressName().startsWith("Jernbanetorget"));
		click(R.id.view_address_search_linear_layout_address_display);
		type("Royal Palace");
		waitFor("search results", () -> row("Royal Palace") != null);
		row("Royal Palace").findViewById(R.id.list_item_address_linear_layout_full).performClick();
		waitFor("the chosen place on the map", () -> addressName().equals("Royal Palace, Slottsplassen 1, 0010 Oslo, Norway"));
		idleMs(1000);
		assertEquals("Royal Palace, Slottsplassen 1, 0010 Oslo, Norway", addressName());
		assertEquals("59.9169,10.7276", cam());
	}

	/**
	 * Job 10: a recent place kept on the device is listed in the search; the map's place is made a
	 * favourite from the bubble, kept on the server, listed, and removed from its row's menu.
	 */
	@Test
	public void favouriteAndRecentAddresses() {
		String user = user();
		long id = account(user);
		RuntimeEnvironment.getApplication().getSharedPreferences("RecentFile", Context.MODE_PRIVATE).edit().putString(Long.toString(id),
				"{\"favorites\":{\"locations\":[{\"name\":\"Aker Brygge\\nStranden 1\",\"coords\":[10.7290,59.9104]}]}}").commit();
		start();
		waitFor("first reverse geocode", () -> addressName().startsWith("Jernbanetorget"));
		waitFor("favourite bubble", () -> view(R.id.fragment_map_search_button_favorite_round).isClickable());
		click(R.id.fragment_map_search_button_favorite_round);
		confirmDialog();
		waitFor("favourite kept by the server", () -> serverFavorites(user).contains("Jernbanetorget 1"));

		click(R.id.view_address_search_linear_layout_address_display);
		assertTrue(row("Aker Brygge, Stranden 1") != null);
		row("Jernbanetorget 1").findViewById(R.id.list_item_address_button_material_more).performClick();
		clickMenuItem(activity.getString(R.string.menu_remove_favorite));
		waitFor("favourite removed on the server", () -> !serverFavorites(user).contains("Jernbanetorget 1"));
		assertEquals(null, row("Jernbanetorget 1"));
	}

	/** The markers on the map stand-in that are shown with an icon. */
	java.util.List<com.google.android.gms.maps.model.LatLng> shownMarkers() {
		Object map = org.robolectric.util.ReflectionHelpers.getField(current().getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map), "map");
		java.util.List<com.google.android.gms.maps.model.LatLng> shown = new java.util.ArrayList<>();
		for (com.google.android.gms.maps.model.Marker m : new java.util.ArrayList<com.google.android.gms.maps.model.Marker>(org.robolectric.util.ReflectionHelpers.getField(map, "markers")))
			if (m.isVisible() && org.robolectric.util.ReflectionHelpers.getField(m, "icon") != null)
				shown.add(m.getPosition());
		return shown;
	}

	/** Whether exactly one vehicle is shown, within 20 m of lat, lng (a move ends on the last animation step). */
	boolean oneShownAt(double lat, double lng) {
		java.util.List<com.google.android.gms.maps.model.LatLng> shown = shownMarkers();
		float[] d = new float[1];
		if (shown.size() == 1)
			android.location.Location.distanceBetween(lat, lng, shown.get(0).latitude, shown.get(0).longitude, d);
		return shown.size() == 1 && d[0] < 20;
	}

	/** Job 11: the vehicles near the map's place are shown with their icons, and follow their moves. */
	@Test
	public void liveVehiclesOnTheMap() {
		account(user());
		start();
		waitFor("the vehicle near the map's place shown", () -> oneShownAt(59.9139, 10.7390));
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":7,\"lat\":59.9150,\"lng\":10.7420}");
		waitFor("the vehicle moved", () -> oneShownAt(59.9150, 10.7420));
	}

	/** The device's position fix, as the GPS receiver would report it. */
	static void deviceAt(double lat, double lng) {
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	/** Job 8: pickup by dragging the map, destination by the my-location button, both named by the geocoder. */
	@Test
	public void pickPickupAndDestinationOnTheMap() {
		account(user());
		start();
		waitFor("first reverse geocode", () -> addressName().startsWith("Jernbanetorget"));
		drag(-650, -485);
		waitFor("reverse geocode after the drag", () -> addressName().startsWith("Kirsten Flagstads plass"));
		click(R.id.fragment_map_search_button_pick_me_up_here);
		assertTrue(current() instanceof BookingFlowFragmentNew);

		click(R.id.booking_flow_card_route_destination);
		deviceAt(59.9270, 10.7007);
		click(R.id.fragment_map_search_button_my_location_round);
		waitFor("geocode of the device position", () -> addressName().startsWith("Nobels gate 32"));
		click(R.id.fragment_map_search_button_drop_me_off_here);
		waitFor("booking flow again", () -> current() instanceof BookingFlowFragmentNew);
		assertEquals("Kirsten Flagstads plass 1, 0150 Oslo, Norway", text(R.id.booking_flow_card_route_text_view_pickup_location));
		assertEquals("Nobels gate 32, 0268 Oslo, Norway", text(R.id.booking_flow_card_route_text_view_destination_location));
	}
}
