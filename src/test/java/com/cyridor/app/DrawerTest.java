/*
 * Tests the navigation drawer's web links and its hidden debug dialog. Link rows are TextViews
 * whose whole text matches, found in the drawer's recycler and tapped through their nearest
 * clickable ancestor. Each link is checked by the intent Robolectric records. The debug dialog
 * opens after five quick taps on the debug button. Its choices of server domain, branded company
 * and provider index land in static fields of ServiceSetup and CyriDorAppSettings. They are kept
 * in DebuggingManager's preferences only when retain is checked. The tap count follows the wall
 * clock, so the tests sleep 600 ms to restart it.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.dialog.DebugDialog;
import com.cyridor.services.ServiceSetup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 36 and 37: the drawer's web links, and the debug dialog behind its debug button. */
@Config(qualifiers = "h1400dp")
public class DrawerTest extends AppTest {
	BaseActivity activity;
	CyriDorAppBase app;

	void start() {
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
	}

	/**
	 * Only whole-text matches count, searched depth first through the drawer's recycler. An empty
	 * list means no such row is laid out.
	 */
	List<TextView> rows(String title) {
		List<TextView> found = new ArrayList<>();
		collect(activity.findViewById(R.id.drawer_recycler), title, found);
		return found;
	}

	static void collect(View v, String title, List<TextView> found) {
		if (v instanceof TextView && title.equals(((TextView) v).getText().toString()))
			found.add((TextView) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), title, found);
	}

	/** Taps the drawer row and returns the activity it starts. */
	Intent tapLink(TextView row) {
		View v = row;
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * idle() first lets pending fragment transactions run. The view is returned only when the
	 * fragment tagged "dialog" is a showing DebugDialog, otherwise null, which tests use to assert
	 * the dialog stayed closed.
	 */
	View debugDialog() {
		idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		return f instanceof DebugDialog && f.getDialog() != null && f.getDialog().isShowing() ? f.getView() : null;
	}

	/**
	 * All taps happen before the looper runs, so they count as one quick burst.
	 */
	void tap(int times) {
		for (int i = 0; i < times; i++)
			activity.findViewById(R.id.drawer_debug_button).performClick();
		idle();
	}

	SharedPreferences debugPrefs() {
		return app.getSharedPreferences("com.cyridor.app.managers.DebuggingManager", Context.MODE_PRIVATE);
	}

	/** Picks the test server, company 11811 and provider 2 in the debug dialog, kept or not. */
	void chooseTestServer(boolean retain) throws InterruptedException {
		Thread.sleep(600); // the tap count restarts after a pause
		tap(5);
		View d = debugDialog();
		((RadioButton) d.findViewById(R.id.dialog_debug_test_server_test)).setChecked(true);
		((EditText) d.findViewById(R.id.dialog_debug_company_id)).setText("11811");
		((EditText) d.findViewById(R.id.dialog_debug_provider_index)).setText("2");
		((android.widget.CheckBox) d.findViewById(R.id.dialog_debug_retain_settings)).setChecked(retain);
		d.findViewById(R.id.dialog_debug_button_ok).performClick();
		idle();
	}

	// ---- job 36
	@Test
	public void brandedWebLinksOpenInBrowser() {
		start();
		Intent help = tapLink(rows("Help").get(0));
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://www.example.com/help", help.getDataString());
		assertTrue((help.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("https://www.example.com/passenger-terms", tapLink(rows("Terms and conditions").get(0)).getDataString());
		assertEquals(1, rows(app.getString(R.string.terms_and_conditions)).size());
	}

	// ---- job 37
	@Test
	public void fiveQuickTapsOpenDebugDialogThatSetsAndResetsServerAndBrand() throws InterruptedException {
		// port is saved to show that choosing the test server changes only the domain.
		start();
		int port = ServiceSetup.SERVER_PORT;
		// Four taps, a pause, then four more must not open the dialog. One more tap makes five in
		// the second burst, and that opens it.
		tap(4);
		Thread.sleep(600); // the code reads the wall clock
		tap(4);
		assertNull("a pause restarts the count", debugDialog());
		tap(1);
		View d = debugDialog();
		// The dialog starts from the current settings: company 101, provider 1 and the production
		// server.
		assertEquals("101", ((EditText) d.findViewById(R.id.dialog_debug_company_id)).getText().toString());
		assertEquals("1", ((EditText) d.findViewById(R.id.dialog_debug_provider_index)).getText().toString());
		assertTrue(((RadioButton) d.findViewById(R.id.dialog_debug_test_server_production)).isChecked());
		d.findViewById(R.id.dialog_debug_button_reset).performClick();
		idle();

		chooseTestServer(false);
		assertEquals("live-t1.server.example", ServiceSetup.SERVER_DOMAIN);
		assertEquals(port, ServiceSetup.SERVER_PORT);
		assertEquals(11811, CyriDorAppSettings.brandedCompanyId);
		assertEquals(2, CyriDorAppSettings.brandedProviderIdx);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_debug_icon).getVisibility());
		// The choice was not retained, so no "server" key is stored.
		assertFalse(debugPrefs().contains("server"));

		tap(1); // with debugging on, one tap opens it, showing the choices
		d = debugDialog();
		assertTrue(((RadioButton) d.findViewById(R.id.dialog_debug_test_server_test)).isChecked());
		assertEquals("11811", ((EditText) d.findViewById(R.id.dialog_debug_company_id)).getText().toString());
		// Reset restores the default domain, company 101 and provider 1, and hides the drawer's
		// debug icon.
		d.findViewById(R.id.dialog_debug_button_reset).performClick();
		idle();
		assertEquals("127.0.0.1", ServiceSetup.SERVER_DOMAIN);
		assertEquals(101, CyriDorAppSettings.brandedCompanyId);
		assertEquals(1, CyriDorAppSettings.brandedProviderIdx);
		assertEquals(View.GONE, activity.findViewById(R.id.drawer_debug_icon).getVisibility());
	}

	@Test
	public void retainedDebugSettingsApplyAtNextStartAndAddCompanyTermsLink() throws InterruptedException {
		// With retain on, the domain is stored under "server". The test then waits until the brand
		// configuration file exists before restarting.
		start();
		chooseTestServer(true);
		assertEquals("live-t1.server.example", debugPrefs().getString("server", null));
		waitFor("the brand configuration stored", () -> app.getFileStreamPath("app_settings.json").exists());

		// Tearing the activity down through its lifecycle first means the second start() builds a
		// new activity that sees only the kept settings.
		controller.pause().stop().destroy();
		app.onCreate(); // the app's process starts again
		start();
		assertEquals("live-t1.server.example", ServiceSetup.SERVER_DOMAIN);
		assertEquals(11811, CyriDorAppSettings.brandedCompanyId);
		assertEquals(2, CyriDorAppSettings.brandedProviderIdx);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_debug_icon).getVisibility());
		// the brand's link, then the company's
		assertEquals(List.of("Terms", app.getString(R.string.terms_and_conditions)), StartTest.links(activity, "Terms", app.getString(R.string.terms_and_conditions)));
		// The company's terms row opens the company's own terms address, not the brand's.
		assertEquals("http://www.taxi-partner.example/ts-cs", tapLink(rows(app.getString(R.string.terms_and_conditions)).get(0)).getDataString());

		tap(1);
		// Reset after a retained choice also removes the stored "server" key, so the next start
		// falls back to the defaults.
		debugDialog().findViewById(R.id.dialog_debug_button_reset).performClick();
		idle();
		assertEquals(101, CyriDorAppSettings.brandedCompanyId);
		assertFalse(debugPrefs().contains("server"));
	}
}
