/*
 * Robolectric tests that drive the app through its real screens. signedIn stores credentials
 * before startApp so the launched app signs in by itself; the helpers then walk from the map to
 * the booking flow, open its cards and dialogs, type into fields and check the alerts that come
 * back. Dialog fragments are found by tag and plain dialogs by a view id they contain, and each
 * acting helper calls idle so queued UI work has run before the next lookup. Server-side effects
 * are checked through control queries, while the last two tests call VoucherValue.getAmount and
 * VoucherManager directly instead of going through the screens.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.cyridor.app.managers.VoucherManager;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.common.data.payment.voucher.VoucherValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 23-25: promo codes and e-tickets in a booking, promo codes in the drawer; and the rules under them. */
@Config(qualifiers = "h1400dp")
public class PromoCodeTest extends AppTest {
	/**
	 * The activity under test; a test that restarts the app replaces it, so helpers read this
	 * field on every call.
	 */
	BaseActivity activity;
	/**
	 * Set only by signedIn; the direct voucher test never signs in and reaches the application
	 * through the activity instead.
	 */
	CyriDorAppBase app;

	/**
	 * Writes the account and its password into the app's preferences before startApp, so the
	 * launched app can sign in with them. The waits then hold until the session is open and the
	 * voucher manager reports active promo codes, so later voucher lists see loaded data.
	 */
	void signedIn(String user) {
		addAccount(user, "secret12");
		RuntimeEnvironment.getApplication().getSharedPreferences(CyriDorBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(CyriDorBase.PREF_KEY_USERNAME, user).putString(CyriDorBase.PREF_KEY_PASSWORD, "secret12").commit();
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
		waitFor("vouchers", () -> app.getClientSessionManager().getVoucherManager().hasActivePromoCodes());
	}

	/**
	 * The fragment now in the main container, which tests compare against the booking flow and
	 * ride tracker classes.
	 */
	Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Confirms the map's address (once geocoded) with the given button until the booking flow is on top. */
	void confirmOnMap(int button) {
		// The button may be absent or unclickable until the map has an address. Each poll clicks
		// only when it can, idles, and checks whether the booking flow has replaced the map, so a
		// click that is not ready yet is retried instead of failing.
		waitFor("the booking flow", () -> {
			View b = top().getView().findViewById(button);
			if (b != null && b.isClickable())
				b.performClick();
			idle();
			return top() instanceof BookingFlowFragmentNew;
		});
		// Cards that depend on a provider are only meaningful once the booking manager has one.
		waitFor("a provider", () -> app.getBookingManager().getProviderListItem() != null);
	}


	/**
	 * Only shown views with exactly equal text match, so hidden rows and partial matches are
	 * ignored. Callers treat a null result as absence, as in the assertNull checks.
	 */
	static TextView text(View root, String text) {
		return (TextView) find(root, x -> x instanceof TextView && x.isShown() && text.equals(((TextView) x).getText().toString()));
	}

	/** Clicks the view showing the text, or its nearest clickable parent. */
	static void clickText(View root, String text) {
		View v = text(root, text);
		assertNotNull("no view shows " + text, v);
		// Labels are often plain text inside a clickable row, so the loop climbs parents until it
		// reaches one with a click listener.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** The view of the showing dialog that holds the view id. */
	static View dialogWith(int id) {
		// Idling first lets a dialog opened by the previous click reach the shown list. The decor
		// view is returned so findViewById reaches every view in the dialog window.
		idle();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				return d.getWindow().getDecorView();
		return null;
	}

	View dialog(String tag) {
		idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null unless the tagged fragment exists and its dialog is on screen, so waiting for null
		// detects a dialog that closed after its request finished.
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getView();
	}

	/** Scrolls the booking flow to its card of the given kind and returns the card's view. */
	View card(Class<?> kind) {
		RecyclerView cards = activity.findViewById(R.id.fragment_booking_flow_recycler_view_cards);
		BookingFlowNewRecyclerAdapter adapter = (BookingFlowNewRecyclerAdapter) cards.getAdapter();
		int i = 0;
		// Scans from position 0 to the first card of the kind. The scroll then makes the recycler
		// bind it, because findViewHolderForAdapterPosition has no holder for an unbound position.
		while (!kind.isInstance(adapter.getBookingCardAtPosition(i)))
			i++;
		cards.scrollToPosition(i);
		idle();
		return cards.findViewHolderForAdapterPosition(i).itemView;
	}

	/**
	 * Idling after the click lets the request it starts be posted before the caller begins
	 * waiting.
	 */
	void type(View root, int edit, String text, int button) {
		((EditText) root.findViewById(edit)).setText(text);
		root.findViewById(button).performClick();
		idle();
	}

	/** Waits for an alert with the message, checks its title (if given) and closes it. */
	static void expectAlert(String message, String title) {
		// Waits for the alert to be showing, not merely created.
		waitFor("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		if (title != null)
			assertEquals(title, shadowOf(alert).getTitle().toString());
		// Dismissing matters because the latest alert stays the same object; without it, a later
		// expectAlert could match this one while it is still showing.
		alert.dismiss();
		idle();
	}

	/** From the map: the booking flow, its payment dialog, and the e-ticket dialog from it. */
	View eTicketDialogFromMap() {
		confirmOnMap(R.id.fragment_map_search_button_pick_me_up_here);
		card(BookingFlowFragmentNew.BookingCardPayment.class).findViewById(R.id.cardview).performClick();
		clickText(dialog("dialog"), app.getString(R.string.E_ticket));
		return dialog("ETicketDialog");
	}

	static float amount(TextView price) {
		// Takes the last space-separated token and turns a decimal comma into a point; for
		// example, a text ending in " 123,50" gives 123.5.
		String[] parts = price.getText().toString().trim().split(" ");
		return Float.parseFloat(parts[parts.length - 1].replace(',', '.'));
	}

	// ---- job 23
	@Test
	public void promoCodeRedeemedInBookingDiscountsEstimate() {
		signedIn("ann.promo@example.com");
		// Pick-up is confirmed first. The route card's destination then reopens the map to confirm
		// a drop-off, which is what gives the estimate a fare.
		confirmOnMap(R.id.fragment_map_search_button_pick_me_up_here);
		card(BookingFlowFragmentNew.BookingCardRoute.class).findViewById(R.id.booking_flow_card_route_destination).performClick();
		confirmOnMap(R.id.fragment_map_search_button_drop_me_off_here);
		// The price reads N/A until the fare arrives.
		waitFor("a fare", () -> !((TextView) card(BookingFlowFragmentNew.BookingCardEstimatedPrice.class)
				.findViewById(R.id.booking_flow_card_estimated_price_price)).getText().toString().contains("N/A"));
		float fare = amount(card(BookingFlowFragmentNew.BookingCardEstimatedPrice.class).findViewById(R.id.booking_flow_card_estimated_price_price));

		card(BookingFlowFragmentNew.BookingCardPayment.class).findViewById(R.id.cardview).performClick();
		clickText(dialog("dialog"), app.getString(R.string.Promo_code));
		waitFor("the voucher list", () -> dialog("VoucherDialog") != null);
		dialog("VoucherDialog").findViewById(R.id.dialog_booking_vouchers_button_add_promo_code).performClick();
		// The code is typed in lower case; once claimed, the voucher list shows it as 20 % off.
		type(dialog("PromoCodeDialog"), R.id.dialog_booking_voucher_redeem_edit_text_promo_code, "summer20", R.id.dialog_booking_voucher_redeem_ok_button);
		waitFor("the claim", () -> dialog("PromoCodeDialog") == null);
		assertNotNull(text(dialog("VoucherDialog"), "20 % off"));
		dialog("VoucherDialog").findViewById(R.id.dialog_booking_vouchers_button_ok).performClick();
		idle();

		// Pressing OK made the claimed voucher, id 9002, the booking's selected voucher.
		assertEquals(9002, app.getBookingManager().getSelectedVoucher().id);
		View estimate = card(BookingFlowFragmentNew.BookingCardEstimatedPrice.class);
		assertEquals(app.getString(R.string.Estimated_price_with_discount),
				((TextView) estimate.findViewById(R.id.booking_flow_card_estimated_price_title)).getText().toString());
		// 20 % off leaves 0.8 of the fare, so 150.00 becomes 120.00. The 0.011 tolerance covers a
		// shown value rounded to cents plus float error.
		assertEquals(fare * 0.8f, amount(estimate.findViewById(R.id.booking_flow_card_estimated_price_price)), 0.011f);
	}

	// ---- job 24
	@Test
	public void eTicketCheckedByServerIsBookedAndThenUsed() {
		signedIn("ann.eticket@example.com");
		View eticket = eTicketDialogFromMap();
		// Typed in lower case; the stored and displayed code is upper case, which the next asserts
		// check.
		type(eticket, R.id.dialog_booking_eticket_edit_text_eticket_code, "et-1001", R.id.dialog_booking_eticket_button_confirm);
		waitFor("the check", () -> dialog("ETicketDialog") == null);
		assertEquals("ET-1001", app.getBookingManager().getEticketCode());
		assertNotNull(text(dialog("dialog"), "ET-1001"));
		// With an e-ticket chosen, the payment dialog no longer offers the promo code row.
		assertNull(text(dialog("dialog"), app.getString(R.string.Promo_code)));

		dialog("dialog").findViewById(R.id.button_ok).performClick();
		idle();
		waitFor("the confirm button shown", () -> activity.findViewById(R.id.fragment_booking_flow_button_confirm).isShown());
		activity.findViewById(R.id.fragment_booking_flow_button_confirm).performClick();
		// Reaching the ride tracker means the booking was made; the jobs query then confirms the
		// server holds a job for this account.
		waitFor("the booking", () -> top() instanceof com.cyridor.app.base.fragment.RideTrackerFragment);
		assertTrue(control("{\"action\":\"jobs\"}").contains("ann.eticket@example.com"));
		// The activity is torn down and started again with the credentials still in preferences,
		// and the same code is now refused as already used.
		controller.pause().stop().destroy();
		activity = startApp(); // the app opened again for the next ride
		type(eTicketDialogFromMap(), R.id.dialog_booking_eticket_edit_text_eticket_code, "ET-1001", R.id.dialog_booking_eticket_button_confirm);
		expectAlert(app.getString(R.string.e_already_used), null);
	}

	@Test
	public void eachETicketResultShownAsItsMessage() {
		signedIn("ann.codes@example.com");
		View eticket = eTicketDialogFromMap();
		// Each pair is a code and the name of the string resource its alert must show; two
		// different codes map to the same invalid message.
		String[][] cases = { { "ET-9999", "e_no_result" }, { "ET-2001", "e_early" }, { "ET-3001", "e_expired" },
				{ "ET-4001", "e_invalid" }, { "ET-5002", "e_invalid" }, { "E!", "e_malformed" } };
		for (String[] c : cases) {
			type(eticket, R.id.dialog_booking_eticket_edit_text_eticket_code, c[0], R.id.dialog_booking_eticket_button_confirm);
			// The message is resolved by resource name at run time, and the test keeps typing into
			// the same e-ticket dialog view after each alert.
			expectAlert(app.getString(app.getResources().getIdentifier(c[1], "string", app.getPackageName())), null);
		}
		// None of the refused codes was stored.
		assertNull(app.getBookingManager().getEticketCode());
	}

	// ---- job 25
	@Test
	public void drawerSharesReferralCodeAndRedeemsPromoCode() {
		signedIn("ann.drawer@example.com");
		View drawer = activity.findViewById(R.id.drawer_recycler);
		// The row only appears once the drawer has its voucher data. Clicking it expands the
		// section that shows the account's shareable code.
		waitFor("the promo codes row", () -> text(drawer, app.getString(R.string.Promo_codes)) != null);
		clickText(drawer, app.getString(R.string.Promo_codes));
		assertNotNull(text(drawer, "FRIEND-OSLO"));

		clickText(drawer, app.getString(R.string.Share_my_promo_code));
		// The share dialog is a plain dialog, found by its send button.
		View share = dialogWith(R.id.alert_dialog_promo_code_share_button_send);
		((EditText) share.findViewById(R.id.alert_dialog_promo_code_share_edit_text_message)).setText("Try it");
		type(share, R.id.alert_dialog_promo_code_share_edit_text_email, "bob@example.com", R.id.alert_dialog_promo_code_share_button_send);
		// The outbox must hold the invite, whose text has the code, a closing bracket and then the
		// typed message.
		waitFor("the invite", () -> control("{\"action\":\"outbox\"}").contains("FRIEND-OSLO): Try it"));

		clickText(drawer, app.getString(R.string.Redeem_promo_code));
		View redeem = dialogWith(R.id.alert_dialog_promo_code_redeem_button_redeem);
		type(redeem, R.id.alert_dialog_promo_code_redeem_edit_text_promo_code, "spring10", R.id.alert_dialog_promo_code_redeem_button_redeem);
		// The claimed promotion's title appears inside the redeem dialog, which stays open after
		// the claim.
		waitFor("the claimed code", () -> text(redeem, "Spring rides") != null);
		assertTrue(((TextView) redeem.findViewById(R.id.list_item_voucher_regular_text_view_validity)).getText().toString().startsWith(app.getString(R.string.Between) + " "));
		// The drawer's counter row reflects the single claim.
		assertNotNull(text(drawer, "1 " + app.getString(R.string.promotions_claimed)));
	}

	// ---- rules
	@Test
	public void promoCodeRejectionsShownByErrorGroup() {
		signedIn("ann.reject@example.com");
		View drawer = activity.findViewById(R.id.drawer_recycler);
		waitFor("the promo codes row", () -> text(drawer, app.getString(R.string.Promo_codes)) != null);
		clickText(drawer, app.getString(R.string.Promo_codes));
		clickText(drawer, app.getString(R.string.Redeem_promo_code));
		View redeem = dialogWith(R.id.alert_dialog_promo_code_redeem_button_redeem);
		// The title carries the error group in brackets; the hex constant is concatenated as an
		// int, so it appears in decimal.
		String invalid = app.getString(R.string.promo_code_error) + " (" + 0xD10000 + ")";
		for (String code : new String[] { "NOSUCHCODE", "EARLYBIRD" }) { // unknown; not yet in its time window
			type(redeem, R.id.alert_dialog_promo_code_redeem_edit_text_promo_code, code, R.id.alert_dialog_promo_code_redeem_button_redeem);
			expectAlert(app.getString(R.string.invalid_promo_code), invalid);
		}
		// Both rejected codes got the same message and title; a real code is now claimed to set up
		// the duplicate case.
		type(redeem, R.id.alert_dialog_promo_code_redeem_edit_text_promo_code, "WELCOME50", R.id.alert_dialog_promo_code_redeem_button_redeem);
		waitFor("the claimed code", () -> text(redeem, "Welcome to Fjord Taxi") != null);
		type(redeem, R.id.alert_dialog_promo_code_redeem_edit_text_promo_code, "WELCOME50", R.id.alert_dialog_promo_code_redeem_button_redeem);
		// Claiming an already claimed code gives a different message, with group 0 in the title.
		expectAlert(app.getString(R.string.Found_no_matching_promotions), app.getString(R.string.promo_code_error) + " (0)");
	}

	@Test
	public void voucherAmountFromRateFixedAndMaxAmount() {
		// With a base of 49000, a rate of 200 gives 49000 × 200 / 1000 = 9800, so the rate is in
		// thousandths. Rate 500 would give 24500 but max_amount 10000 caps it. A fixed 50000 is
		// returned even above the base unless a max, here 20000, caps it. Max 0 means no cap, and
		// a zero base gives 0.
		assertEquals(9800, VoucherValue.getAmount(49000, value(200, 0, 0)));
		assertEquals(10000, VoucherValue.getAmount(49000, value(500, 0, 10000)));
		assertEquals(50000, VoucherValue.getAmount(49000, value(0, 50000, 0)));
		assertEquals(20000, VoucherValue.getAmount(49000, value(0, 50000, 20000)));
		assertEquals(0, VoucherValue.getAmount(0, value(150, 0, 0)));
	}

	/**
	 * Builds a VoucherValue with only the three fields these getAmount cases depend on.
	 */
	static VoucherValue value(int rate, long fixed, long max) {
		VoucherValue v = new VoucherValue();
		v.discount_rate = rate;
		v.fixed_amount = fixed;
		v.max_amount = max;
		return v;
	}

	@Test
	public void vouchersFilteredByCompanyAndProvider() throws Exception {
		activity = startApp();
		VoucherManager vm = ((CyriDorAppBase) activity.getApplication()).getClientSessionManager().getVoucherManager();
		// org.json accepts the unquoted keys. The five vouchers cover a one-provider list, a null
		// meta, another provider, an empty list and a second company with no meta.
		vm.setVouchers(new JSONArray("[{id:1,company_id:101,meta:{filter:{providers:[1]}}},{id:2,company_id:101,meta:null},"
				+ "{id:3,company_id:101,meta:{filter:{providers:[2]}}},{id:4,company_id:101,meta:{filter:{providers:[]}}},{id:5,company_id:102}]"));
		// For company 101 and provider 1, voucher 1 matches its list and 2 has no filter; 3 names
		// another provider and 4's empty list matches none.
		assertEquals("[1, 2]", ids(vm.getVouchersForCompany(101, 1)));
		assertEquals("[2, 3]", ids(vm.getVouchersForCompany(101, 2)));
		// Provider 0 switches the provider filter off, so even the empty list is kept.
		assertEquals("[1, 2, 3, 4]", ids(vm.getVouchersForCompany(101, 0)));
		assertEquals("[5]", ids(vm.getVouchersForCompany(102, 1)));
		// Company -1 keeps every voucher, and the provider filter is off with it, since 3 and 4
		// come back under provider 1. Results keep input order.
		assertEquals("[1, 2, 3, 4, 5]", ids(vm.getVouchersForCompany(-1, 1)));
	}

	static String ids(List<Voucher> vouchers) {
		// Collects the ids in order and relies on List.toString, so the result compares as a
		// string such as [1, 2].
		List<Long> ids = new ArrayList<>();
		for (Voucher v : vouchers)
			ids.add(v.id);
		return ids.toString();
	}
}
