package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorBrandingSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.MapSearchFragment;
import com.cyridor.app.base.fragment.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 0: the app boots with the bundled brand configuration, shows the drawer and the map screen, signs in by
 * itself and fetches the brand's configuration, which the next start uses.
 */
@Config(qualifiers = "h1400dp")
public class StartTest extends AppTest {
	@Test
	public void startBrandsShowsMapAndDrawerSignsInAndNextStartUsesTheFetchedBrand() {
		addAccount("ann@example.com", "secret12");
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, "ann@example.com")
				.putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();

		BaseActivity activity = startApp();
		CyriDorAppBase app = (CyriDorAppBase) activity.getApplication();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
		// assets/app_settings.json
		assertEquals(Color.parseColor("#2E7D32"), CyriDorBrandingSettings.getBackgroundColor());
		assertEquals(List.of("Terms and conditions", "Help"), links(activity, "Terms and conditions", "Help", "Terms"));

		waitFor("automatic sign-in", () -> app.getClientSessionManager().isSessionOpen());
		waitFor("the brand configuration stored", () -> context.getFileStreamPath("app_settings.json").exists());

		controller.pause().stop().destroy();
		app.onCreate(); // the app's process starts again
		activity = startApp();
		// stubs/server/data/branding.json, as the brand API serves it
		assertEquals(Color.parseColor("#1b3a5c"), CyriDorBrandingSettings.getBackgroundColor());
		assertEquals(List.of("Terms"), links(activity, "Terms and conditions", "Help", "Terms"));
	}

	/** A stored brand whose signal carries no texts still starts. */
	@Test
	public void aBrandWithoutSignalTextsStarts() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String bundled = new String(context.getAssets().open("app_settings.json").readAllBytes(), "UTF-8");
		try (java.io.OutputStream out = context.openFileOutput("app_settings.json", Context.MODE_PRIVATE)) {
			out.write(bundled.replaceFirst("\"texts\": \\[[^\\]]*\\]", "\"texts\": null").getBytes("UTF-8"));
		}
		((CyriDorAppBase) context).onCreate(); // the app's process starts again
		BaseActivity activity = startApp();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
	}

	/** The drawer rows among the given titles, in the drawer's order. */
	static List<String> links(BaseActivity activity, String... titles) {
		List<String> shown = new ArrayList<>();
		android.view.ViewGroup drawer = activity.findViewById(R.id.drawer_recycler);
		for (int i = 0; i < drawer.getChildCount(); i++)
			for (String title : titles)
				if (find(drawer.getChildAt(i), x -> x instanceof TextView && title.equals(((TextView) x).getText().toString())) != null)
					shown.add(title);
		return shown;
	}
}
