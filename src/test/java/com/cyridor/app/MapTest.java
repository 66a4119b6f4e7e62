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
import org.robolectric.RuntimeEnvironment;

/** Jobs 8-12: the map booking screen, from the app's start against the stand-ins. */
public class MapTest extends AppTest {
	BaseActivity activity;
	CyriDorAppBase app;

	/** Signs in with saved credentials and waits for the map screen to be ready. */
	void startSignedIn() {
		addAccount("ann@example.com", "secret12");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, "ann@example.com")
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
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
		startSignedIn();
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
