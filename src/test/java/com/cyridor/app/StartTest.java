package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 0: the app boots with its branding, shows the drawer and the map screen, and signs in by itself. */
public class StartTest extends AppTest {
	@Test
	public void startShowsMapAndDrawerAndSignsInWithSavedCredentials() {
		addAccount("ann@example.com", "secret12");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, "ann@example.com")
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();

		BaseActivity activity = startApp();
		CyriDorAppBase app = (CyriDorAppBase) activity.getApplication();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
		assertNotNull(app.getBrandingManager().passengerApp);
		assertEquals(Color.parseColor(app.getBrandingManager().settings.ui.background), CyriDorBrandingSettings.getBackgroundColor());

		waitFor("automatic sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}
}
