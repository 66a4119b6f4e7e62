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
import com.cyridor.app.base.dialog.HailWaitForDriverResponseDialog;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.datatypes.ridepoint.CustomLocation;

import org.junit.Before;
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
		return (android.widget.ListView) find(v, x -> x instanceof android.widget.ListView);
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

	/** Taps the booking screen's confirm button once it is shown, as a user can only then. */
	void confirm() {
		waitFor("the confirm button shown", () -> current().getView() != null && view(R.id.fragment_booking_flow_button_confirm) != null
				&& view(R.id.fragment_booking_flow_button_confirm).isShown());
		click(R.id.fragment_booking_flow_button_confirm);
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

	/**
	 * Job 9: a typed search lists places from the Places stand-in; the chosen one is resolved and set as
	 * pickup, and kept as a recent.
	 */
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

		// job 10: each place chosen is kept as a recent, listed when the search opens
		click(R.id.view_address_search_linear_layout_address_display);
		type("Vigeland Park");
		waitFor("search results", () -> row("Vigeland Park") != null);
		row("Vigeland Park").findViewById(R.id.list_item_address_linear_layout_full).performClick();
		waitFor("the second place on the map", () -> addressName().startsWith("Vigeland Park"));
		click(R.id.view_address_search_linear_layout_address_display);
		type("");
		assertTrue(row("Royal Palace") != null && row("Vigeland Park") != null);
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

	/** Puts the stand-in's vehicles back where its data file has them (tests share one server). */
	static void vehiclesAtHome() {
		String[] homes = { "101,7,59.9139,10.7390", "101,12,59.9080,10.7600", "101,21,59.9210,10.7250", "102,3,59.9240,10.7600", "102,4,59.9170,10.7700" };
		for (String h : homes) {
			String[] f = h.split(",");
			control("{\"action\":\"move_vehicle\",\"cid\":" + f[0] + ",\"vid\":" + f[1] + ",\"lat\":" + f[2] + ",\"lng\":" + f[3] + "}");
		}
	}

	/** Whether exactly one vehicle is shown, within 20 m of lat, lng (a move ends on the last animation step). */
	boolean oneShownAt(double lat, double lng) {
		java.util.List<com.google.android.gms.maps.model.LatLng> shown = shownMarkers();
		float[] d = new float[1];
		if (shown.size() == 1)
			android.location.Location.distanceBetween(lat, lng, shown.get(0).latitude, shown.get(0).longitude, d);
		return shown.size() == 1 && d[0] < 20;
	}

	/** Job 11: the brand's vehicles near the map's place are shown at their places with their brand-api icons. */
	@Test
	public void liveVehiclesOnTheMap() {
		vehiclesAtHome();
		account(user());
		start();
		waitFor("the vehicle near the map's place shown", () -> oneShownAt(59.9139, 10.7390));
	}

	/** Taps the map where the vehicle shown nearest to (lat, lng) is. */
	void tapVehicle(double lat, double lng) {
		com.google.android.gms.maps.GoogleMap map = org.robolectric.util.ReflectionHelpers.getField(current().getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map), "map");
		android.graphics.Point p = map.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(lat, lng));
		View touch = (View) current().getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map).getView().getParent();
		long t = SystemClock.uptimeMillis();
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
	}

	HailWaitForDriverResponseDialog hailDialog() {
		android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		return f instanceof HailWaitForDriverResponseDialog ? (HailWaitForDriverResponseDialog) f : null;
	}

	/** The id of the newest hail offer the server holds. */
	static int lastOfferId() {
		String jobs = control("{\"action\":\"jobs\"}");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"offerid\":(\\d+)").matcher(jobs);
		int id = 0;
		while (m.find())
			id = Math.max(id, Integer.parseInt(m.group(1)));
		return id;
	}

	/** Job 12: a tapped vehicle is chosen in its dialog, the ride offered to it, and its driver's acceptance opens the ride tracker. */
	@Test
	public void hailATappedVehicle() {
		vehiclesAtHome();
		account(user());
		start();
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":7,\"lat\":59.9131,\"lng\":10.7450}");
		waitFor("the vehicle shown in view", () -> oneShownAt(59.9131, 10.7450));
		tapVehicle(59.9131, 10.7450);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Kari N.", ((TextView) dialog.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).getText().toString());
		assertEquals("EL 12345", ((TextView) dialog.findViewById(R.id.alert_dialog_vehicle_selection_text_view_plate)).getText().toString());
		waitFor("the driver's picture", () -> dialog.findViewById(R.id.fragment_map_search_card_view_vehicle_round).getVisibility() == View.VISIBLE);
		dialog.findViewById(R.id.alert_dialog_vehicle_selection_button_select).performClick();
		idle();
		waitFor("pickup named", () -> addressName().startsWith("Jernbanetorget") && view(R.id.fragment_map_search_button_pick_me_up_here).isClickable());
		click(R.id.fragment_map_search_button_pick_me_up_here);
		confirm();
		waitFor("waiting for the driver's reply", () -> hailDialog() != null);
		assertTrue(hailDialog().getView().findViewById(R.id.hail_wait_pending_layout).isShown());
		control("{\"action\":\"offer_reply\",\"offerid\":" + lastOfferId() + ",\"reply\":1}");
		waitFor("the ride tracker", () -> current() instanceof com.cyridor.app.base.fragment.RideTrackerFragment);
	}

	/** Adds a setting to the server settings file, before the app is created. */
	static void setting(String key, String value) throws java.io.IOException {
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tcsettings/" + BaseApp.SERVER_SETTINGS_FILE);
		String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		json = json.substring(0, json.lastIndexOf('}')) + ",\"" + key + "\":\"" + value + "\"}";
		java.nio.file.Files.write(file.toPath(), json.getBytes("UTF-8"));
	}

	/** The message of the support-library alert shown last. */
	static String alertMessage() {
		return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Job 8 and 9 rules, maps proxy unreachable: the map's place has no name ("Unknown") and cannot
	 * be taken as pickup, and a chosen search result gives "Unable to get location".
	 */
	@Test
	public void mapsProxyUnreachable() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		setting("maps_proxy", "http://127.0.0.1:" + closed.getLocalPort());
		account(user());
		start();
		waitFor("geocode failure", () -> addressName().equals(activity.getString(R.string.Unknown))
				&& view(R.id.fragment_map_search_button_pick_me_up_here).isClickable());
		click(R.id.fragment_map_search_button_pick_me_up_here);
		assertEquals(activity.getString(R.string._map_search_invalid_name), alertMessage());
		assertTrue(current() instanceof MapSearchFragment);

		click(R.id.view_address_search_linear_layout_address_display);
		type("Opera House");
		waitFor("search results", () -> row("Oslo Opera House") != null);
		row("Oslo Opera House").findViewById(R.id.list_item_address_linear_layout_full).performClick();
		waitFor("error dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		assertEquals(activity.getString(R.string.Unable_to_get_location), ((TextView) ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getView().findViewById(R.id.dialog_custom_confirm_message)).getText().toString());
	}

	/** Job 8 rules, my-location button: GPS off asks to enable it; GPS on without a fix says so. */
	@Test
	public void myLocationWithoutGpsOrFix() {
		account(user());
		start();
		android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		click(R.id.fragment_map_search_button_my_location_round);
		assertEquals(activity.getString(R.string._please_enable_gps), alertMessage());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		click(R.id.fragment_map_search_button_my_location_round);
		assertEquals(activity.getString(R.string._unable_to_find_your_location), alertMessage());
	}

	/**
	 * Job 9 rules: fewer than four letters (digits not counted) start no search; local places come
	 * before far ones.
	 */
	@Test
	public void searchNeedsFourLettersAndListsNearPlacesFirst() {
		account(user());
		start();
		waitFor("first reverse geocode", () -> addressName().startsWith("Jernbanetorget"));
		click(R.id.view_address_search_linear_layout_address_display);
		type("0154 Osl");
		idleMs(3000);
		assertEquals(0, ((android.support.v7.widget.RecyclerView) view(R.id.view_address_search_recycler_view_addresses)).getAdapter().getItemCount());
		type("Oslo Norway");
		waitFor("search results", () -> row("Oslo Central Station") != null);
		assertEquals(null, row("Oslo Airport Gardermoen"));
	}

	/**
	 * Job 10 rules: a search result added twice as favourite is refused the second time; a recent
	 * place is made a favourite and removed from the recents kept on the device.
	 */
	@Test
	public void favouriteDuplicateRefusedAndRecentMenu() {
		String user = user();
		long id = account(user);
		RuntimeEnvironment.getApplication().getSharedPreferences("RecentFile", Context.MODE_PRIVATE).edit().putString(Long.toString(id),
				"{\"favorites\":{\"locations\":[{\"name\":\"Aker Brygge\\nStranden 1\",\"coords\":[10.7290,59.9104]}]}}").commit();
		start();
		click(R.id.view_address_search_linear_layout_address_display);
		type("Royal Palace");
		waitFor("search results", () -> row("Royal Palace") != null);
		for (int i = 0; i < 2; i++) {
			row("Royal Palace").findViewById(R.id.list_item_address_button_material_more).performClick();
			clickMenuItem(activity.getString(R.string.menu_add_to_favorites));
			waitFor("favourite added", () -> serverFavorites(user).contains("Royal Palace"));
		}
		waitFor("duplicate refused", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& activity.getString(R.string.this_location_is_already_a_favorite).equals(alertMessage()));
		assertEquals(1, serverFavorites(user).split("Royal Palace").length - 1);

		row("Aker Brygge, Stranden 1").findViewById(R.id.list_item_address_button_material_more).performClick();
		clickMenuItem(activity.getString(R.string.menu_add_to_favorites));
		waitFor("recent made favourite", () -> serverFavorites(user).contains("Aker Brygge"));
		row("Aker Brygge, Stranden 1").findViewById(R.id.list_item_address_button_material_more).performClick();
		clickMenuItem(activity.getString(R.string.menu_remove_from_recent));
		assertEquals("{\"favorites\":{\"locations\":[]}}", RuntimeEnvironment.getApplication().getSharedPreferences("RecentFile", Context.MODE_PRIVATE)
				.getString(Long.toString(id), null));
	}

	/** Job 10 rule: without a session a favourite is refused with "must be signed in". */
	@Test
	public void favouriteNeedsSignIn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = startApp();
		waitFor("favourite bubble", () -> addressName().startsWith("Jernbanetorget") && view(R.id.fragment_map_search_button_favorite_round).isClickable());
		click(R.id.fragment_map_search_button_favorite_round);
		confirmDialog();
		assertEquals(activity.getString(R.string._favorites_must_be_logged_in), alertMessage());
	}

	/**
	 * Job 11 rules: only the brand company's vehicles inside the map's bounds are shown; one that
	 * drives out of them goes.
	 */
	@Test
	public void onlyTheBrandsVehiclesInsideTheBoundsShown() {
		vehiclesAtHome();
		account(user());
		start();
		waitFor("the vehicle inside the bounds shown", () -> oneShownAt(59.9139, 10.7390));
		control("{\"action\":\"move_vehicle\",\"cid\":102,\"vid\":3,\"lat\":59.9130,\"lng\":10.7470}");
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":7,\"lat\":59.9500,\"lng\":10.7390}");
		waitFor("the vehicle gone", () -> shownMarkers().isEmpty());
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":12,\"lat\":59.9120,\"lng\":10.7470}");
		waitFor("the vehicle come into the bounds shown", () -> oneShownAt(59.9120, 10.7470));
	}

	/** Job 12 rules: a declined offer, then one the passenger cancels, each end in "Failed" with the reason. */
	@Test
	public void hailDeclinedOrCancelled() {
		vehiclesAtHome();
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":7,\"lat\":59.9500,\"lng\":10.7390}");
		account(user());
		start();
		control("{\"action\":\"move_vehicle\",\"cid\":101,\"vid\":12,\"lat\":59.9131,\"lng\":10.7450}");
		waitFor("the vehicle shown in view", () -> oneShownAt(59.9131, 10.7450));
		tapVehicle(59.9131, 10.7450);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_vehicle_selection_button_select).performClick();
		waitFor("pickup named", () -> addressName().startsWith("Jernbanetorget") && view(R.id.fragment_map_search_button_pick_me_up_here).isClickable());
		click(R.id.fragment_map_search_button_pick_me_up_here);

		confirm();
		waitFor("waiting for the driver's reply", () -> hailDialog() != null);
		control("{\"action\":\"offer_reply\",\"offerid\":" + lastOfferId() + ",\"reply\":10}");
		waitFor("declined shown", () -> hailDialog().getView().findViewById(R.id.hail_wait_result_layout).isShown());
		assertEquals(activity.getString(R.string.Failed) + "\n" + activity.getString(R.string.offer_reply_declined),
				((TextView) hailDialog().getView().findViewById(R.id.hail_wait_result_text)).getText().toString());
		hailDialog().getView().findViewById(R.id.hail_wait_ok_button).performClick();
		idle();

		confirm();
		waitFor("waiting for the driver's reply", () -> hailDialog() != null);
		hailDialog().getView().findViewById(R.id.hail_wait_pending_cancel_button).performClick();
		waitFor("cancelled shown", () -> hailDialog().getView().findViewById(R.id.hail_wait_result_layout).isShown());
		assertEquals(activity.getString(R.string.Failed) + "\n" + activity.getString(R.string.offer_reply_clientcancel),
				((TextView) hailDialog().getView().findViewById(R.id.hail_wait_result_text)).getText().toString());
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
