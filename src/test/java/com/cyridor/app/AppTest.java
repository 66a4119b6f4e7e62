package com.cyridor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;

import com.cyridor.app.base.fragment.NavigationDrawerFragment;
import com.cyridor.web.HTTPManager;

import standin.server.StandInServer;

/**
 * Runs the app from its start against the server stand-in: the device's part (the server settings
 * file in external storage) is written before Robolectric creates the application on first use.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected static StandInServer server;
	protected ActivityController<BaseActivity> controller;

	@Before
	public void writeServerSettings() throws Exception {
		// the app's statics outlive a test in this JVM: a new process starts on the booking screen, with a
		// network manager whose replies go to this test's main looper
		NavigationDrawerFragment.mCurrentSelectedViewType = NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING;
		Field manager = HTTPManager.class.getDeclaredField("sHTTPManager");
		manager.setAccessible(true);
		manager.set(null, null);
		if (server == null)
			server = StandInServer.start(0);
		File dir = new File(Environment.getExternalStorageDirectory(), "tcsettings");
		dir.mkdirs();
		String base = "http://127.0.0.1:" + server.getPort();
		try (FileWriter w = new FileWriter(new File(dir, BaseApp.SERVER_SETTINGS_FILE))) {
			w.write("{\"url\":\"127.0.0.1\",\"port\":" + server.getPort() + ",\"protocol\":\"http\""
					+ ",\"maps_proxy\":\"" + base + "\",\"routing\":\"" + base + "\",\"brand_assets\":\"" + base + "\""
					+ ",\"driver_avatars\":\"" + base + "/standin/avatar/\"}");
		}
	}

	/**
	 * Replies the app's shared HTTPManager posts to the main looper run before Robolectric clears it, so
	 * none reaches the next test's screens.
	 */
	@After
	public void finishRequestsInFlight() throws Exception {
		// a screen left open would go on polling into the next test
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		Field live = HTTPManager.class.getDeclaredField("mLiveRequests"), queued = HTTPManager.class.getDeclaredField("mRequests");
		live.setAccessible(true);
		queued.setAccessible(true);
		// a reply that never comes (a host that can't be reached) is given up after a while
		for (int i = 0; i < 500 && (live.getInt(HTTPManager.getInstance()) > 0 || !((List<?>) queued.get(HTTPManager.getInstance())).isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Sends a control request to the server stand-in and returns its reply. */
	protected static String control(String json) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getPort() + "/standin/control").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	protected static void addAccount(String username, String password) {
		control("{\"action\":\"add_account\",\"username\":\"" + username + "\",\"password\":\"" + password
				+ "\",\"first_name\":\"Ann\",\"last_name\":\"Berg\",\"phone\":\"+4791234567\",\"country\":\"no\",\"verified\":true}");
	}

	protected BaseActivity startApp() {
		// the user lets the app see the location (the map screen asks again each time it is refused)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Runs the main looper (and its clock) while the app's network threads work, until cond holds. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 3000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first view in v's tree, v included, that p accepts, or null. */
	protected static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
