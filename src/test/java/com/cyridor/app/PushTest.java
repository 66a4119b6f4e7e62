/*
 * Tests that GCM pushes reach the app and lead to the right notification, dialog or state change.
 * Each test builds a push as a Bundle, either by hand with data or by reading the last message the
 * server queued with serverPush. It then hands the push to deliver, which replays GCM's broadcast,
 * checks that the receiver started GcmMessageHandler and runs that service on the test thread.
 * Results are read through Robolectric's shadows: notifications by id, their content intents, and
 * started activities. The card-pay test needs a set order: registration, then sign-in, then a
 * booking that carries the notify details, and only then the server's pushes.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.DialogActivity;
import com.cyridor.app.cardpay.activity.CardPayActivity;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.GcmManager;
import com.cyridor.app.payment.gcm.GcmMessageHandler;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.Route;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 35: pushes reach the app as GCM delivers them and GcmMessageHandler acts on each action. */
public class PushTest extends AppTest {
	/**
	 * The broadcast action GCM uses to hand a downstream message to an app; deliver sends it just
	 * as the platform would.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void cardPayPushesFromTheServerOpenCardPayAndUpdateTheState() throws Exception {
		// Creates the account that signIn below logs in with; the password matches the one signIn
		// uses.
		addAccount("push@example.com", "secret12");
		CyriDorAppBase app = (CyriDorAppBase) startApp().getApplication();
		// Registration finishes asynchronously after start. A non-empty regid is needed before
		// booking, because serverPush checks that the server's push is addressed to it.
		waitFor("GCM registration", () -> GcmManager.getRegid() != null && !GcmManager.getRegid().isEmpty());
		assertTrue(GcmManager.getRegid().endsWith(app.getString(R.string.gcm_project_number)));
		signIn(app, "push@example.com");
		long jobId = bookRide(app);

		// Asks the server to push a card-pay request for the booked job; serverPush then reads
		// that push back from the outbox and deliver hands it to the app.
		control("{\"action\":\"cardpay_request\",\"job_id\":" + jobId + "}");
		deliver(serverPush());
		// Notification id 1 carries the card-pay request, and its content intent must open
		// CardPayActivity on this job for the signed-in user.
		Intent cardPay = shadowOf(notification(1).contentIntent).getSavedIntent();
		assertEquals(CardPayActivity.class.getName(), cardPay.getComponent().getClassName());
		assertEquals(jobId, cardPay.getLongExtra(CardPayActivity.EXTRA_JOB_ID, 0));
		assertEquals("push@example.com", cardPay.getStringExtra("user_email"));
		// The handler also makes the payment manager fetch the request, which arrives
		// asynchronously.
		waitFor("card pay request loaded", () -> app.getPaymentManager().getRequest(jobId) != null);

		// A second push reports a result status, and the state loaded for the job must carry the
		// same status value that was sent.
		control("{\"action\":\"cardpay_result\",\"job_id\":" + jobId + ",\"status\":8}");
		deliver(serverPush());
		waitFor("paid state loaded", () -> app.getPaymentManager().getState(jobId) != null
				&& app.getPaymentManager().getState(jobId).status == 8);
	}

	@Test
	public void jobUpdatePushNotifiesAndOpensTheAppOnTheJob() {
		startApp();
		// job_id goes in as the text 20007, yet the intent must hold it as a long extra, because
		// getLongExtra returns the default 0 for a string extra.
		deliver(data("action", "JOB_UPDATED", "job_id", "20007"));
		// Job updates post under notification id 100.
		Intent open = shadowOf(notification(100).contentIntent).getSavedIntent();
		assertEquals(CyriDorBase.class.getName(), open.getComponent().getClassName());
		assertEquals(20007, open.getLongExtra("jobid", 0));
		assertTrue(open.getBooleanExtra("push", false));
	}

	@Test
	public void messagePushShowsADialogWhenTheAppIsVisibleElseANotification() throws Exception {
		// a new process counts no visible activity; Robolectric keeps the app's statics between tests
		java.lang.reflect.Field visible = CyriDorAppBase.class.getDeclaredField("visibleActivityCount");
		visible.setAccessible(true);
		visible.setInt(null, 0);
		// setup drives the activity to resumed, so the app counts one visible activity; idle runs
		// what startup posted.
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
		idle();
		Application app = RuntimeEnvironment.getApplication();
		// Drops the activity starts from startup, so the next started activity can only come from
		// the push.
		shadowOf(app).clearNextStartedActivities();

		// While an activity is visible the message opens DialogActivity and posts no notification.
		deliver(data("action", "message", "title", "Fjord Taxi", "message", "Your driver is outside"));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Your driver is outside", dialog.getStringExtra(DialogActivity.INTENT_EXTRA_MESSAGE));

		// Pausing and stopping makes the app invisible again, so the next message must go to a
		// notification.
		controller.pause().stop();
		// This push has no title field, so the notification's title falls back to the app's name.
		deliver(data("action", "message", "message", "Your driver is outside"));
		// Messages post under notification id 10.
		Notification n = notification(10);
		assertEquals(app.getString(R.string.brand_appname), n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BaseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Your driver is outside", open.getStringExtra(BaseActivity.INTENT_EXTRA_OPENING_ALERT_MESSAGE));
		// No dialog was started for the second message.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unknownActionsAndNonMessagePushesAreIgnored() {
		startApp();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		// "job_update" is not the wire name of JOB_UPDATE ("JOB_UPDATED"); VERIFY_REQUEST has no case
		deliver(data("action", "job_update", "job_id", "20007"));
		deliver(data("action", "VERIFY_REQUEST", "job_id", "20007"));
		// A push whose message_type is deleted_messages is dropped, even though the same action
		// and message shows when message_type is absent.
		Bundle deleted = data("action", "message", "message", "gone");
		deleted.putString("message_type", "deleted_messages");
		deliver(deleted);
		// None of the three pushes may post a notification or start an activity.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** GCM's part: the push broadcast to holders of the app's C2D permission, then the service it starts. */
	static void deliver(Bundle extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, which is how GCM addresses its broadcasts, so
		// the app's receiver filter matches.
		Intent push = new Intent(RECEIVE).addCategory(app.getPackageName()).putExtras(extras);
		// The permission argument limits delivery to receivers that hold C2D_MESSAGE.
		app.sendBroadcast(push, Manifest.permission.C2D_MESSAGE);
		// Lets the receiver run; Robolectric records the service it starts instead of running it.
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", service);
		assertEquals(GcmMessageHandler.class.getName(), service.getComponent().getClassName());
		// Runs the recorded service by hand on the test thread (create, handle this one intent,
		// destroy), so its effects are in place when deliver returns.
		Robolectric.buildIntentService(GcmMessageHandler.class, service).create().handleIntent().destroy();
		// Lets work that the handler posted to the main looper finish before callers look at
		// notifications.
		idle();
		// The latest wake lock, which the message names as the receiver's, must no longer be held
		// once the handler has finished.
		assertFalse("the receiver's wake lock is released", org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The last push the server stand-in sent, checked to be addressed to this device's GCM id. */
	static Bundle serverPush() throws Exception {
		// The last entry of messages is taken as the newest; an empty array gives index -1, and
		// getJSONObject throws on it.
		org.json.JSONArray out = new JSONObject(control("{\"action\":\"outbox\"}")).getJSONArray("messages");
		JSONObject m = out.getJSONObject(out.length() - 1);
		assertEquals("push", m.getString("kind"));
		assertEquals(GcmManager.getRegid(), m.getString("to"));
		Bundle b = new Bundle();
		JSONObject d = m.getJSONObject("data");
		// Every data value is copied with putString, so a numeric job_id such as 42 reaches the
		// handler as "42", the text form that GCM data payloads take.
		for (Iterator<String> k = d.keys(); k.hasNext();) {
			String key = k.next();
			b.putString(key, d.getString(key));
		}
		return b;
	}

	/**
	 * Builds a payload from alternating keys and values: data("action", "message", "title", "Hi")
	 * gives two string entries. An odd count throws ArrayIndexOutOfBoundsException at the last
	 * key.
	 */
	static Bundle data(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		return b;
	}

	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under this id through the shadow; a missing one fails the
		// test with the id in the message.
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull("no notification " + id, n);
		return n;
	}

	/** Signs in as the sign-in screen does (password "secret12"). */
	static void signIn(CyriDorAppBase app, String username) {
		// Logs in directly through the session manager with the password given to addAccount, then
		// waits, because the session opens asynchronously.
		app.getClientSessionManager().login(username, "secret12");
		waitFor("sign-in", () -> app.getClientSessionManager().isSessionOpen());
	}

	/** Books a ride from Oslo S to Grünerløkka with Fjord Taxi, as the booking screen builds it. */
	static long bookRide(CyriDorAppBase app) throws Exception {
		// Starts from the default job and fills in what the booking screen sets: route, company,
		// account source and the JSON tags.
		ClientJob job = ClientJob.createDefault();
		job.mRoute = new Route();
		job.mRoute.mFrom = new Coords(10.7522, 59.9111);
		job.mRoute.mFromText = "Jernbanetorget 1, Oslo";
		job.mRoute.mTo = new Coords(10.7580, 59.9226);
		job.mRoute.mToText = "Thorvald Meyers gate 50, Oslo";
		// Route points repeat the two endpoints scaled by 1,000,000 with the 59.x value first, so
		// 59.9111 becomes 59911100, while Coords takes that value second.
		job.mRoute.mRoutePoints = new java.util.ArrayList<>(java.util.Arrays.asList(59911100, 10752200, 59922600, 10758000));
		job.mRoute.mEstDuration = 600;
		job.mRoute.mDistance = 1400;
		job.mCompanyId = 101;
		job.mAccount.mSource = 18;
		// The single client entry describes the signed-in user from the session profile, with an
		// empty payment info.
		JobClientInfo client = new JobClientInfo();
		BaseClient profile = app.getClientSessionManager().getProfile();
		client.client_id = profile.mId;
		client.name = profile.getFullName();
		client.email = profile.mEmail;
		client.phone = profile.mPhoneNumber;
		client.pay_info = new ClientPaymentInfo();
		job.getExtra().setJsonTags(new JSONObject().put("passengers", 1).put("bags", 0).put("wc", 0)
				.put("pidx", 1).put("pname", "Fjord Taxi").put("clients", new JSONArray().put(JSONMapper.toJSON(client))));
		JSONObject json = job.toJSON();
		// Sends GcmManager's notify details with the booking; the card-pay test then expects the
		// server's pushes for this job to be addressed to this device's regid.
		json.put("notify", app.getGcmManager().getNotifyJSON());
		// A one-element array lets the anonymous handler store the id, because a captured local
		// must be effectively final.
		long[] booked = { 0 };
		app.getBookerManager().book(json, null, new BookerManager.BookerResponseHandler() {
			public void onBookingSuccess(long id) { booked[0] = id; }
			// A failed booking raises an AssertionError that carries the failure code.
			public int onBookingFail(int code) { throw new AssertionError("booking failed: " + code); }
			public void onCancelSuccess(long id) {}
			public void onCancelFail(int code) {}
			public void onRouteUpdateSuccess(long id) {}
			public void onRouteUpdateFail(int code) {}
			public void onJoinJobSuccess(RideShareTicket ticket, ClientJob j) {}
		});
		// The id stays 0 until the success callback runs, so waitFor keeps polling on that value.
		waitFor("booking", () -> booked[0] != 0);
		return booked[0];
	}
}
