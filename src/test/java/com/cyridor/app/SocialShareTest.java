/*
 * Checks the Facebook share dialog that the ride tracker opens for a booked ride. Each test
 * creates an account, signs in and books with PushTest's helpers, then shows the ride in a
 * RideTrackerFragment. It opens the dialog from the share pane with openShareDialog and reads the
 * posts from the dialog's list or from Social. The posts offered depend on the ride's state: one
 * right after booking, three once the passenger is on board. The @After hook closes any Facebook
 * session a test opened.
 */
package com.cyridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.SocialShareStatusDialog;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.social.Social;
import com.cyridor.social.SocialNetworkIdentifier;
import com.cyridor.social.handler.facebook.FacebookPost;
import com.cyridor.social.post.SocialPost;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 30: sharing a tracked ride's status on Facebook from the ride tracker. */
public class SocialShareTest extends AppTest {
	private BaseActivity activity;
	private CyriDorAppBase app;
	/**
	 * Job booked by trackBookedRide; job() reads its current copy from the jobs tracker.
	 */
	private long jobId;

	@Test
	public void shareDialogOpensFromATrackedRideAndAPostGoesToFacebookLogin() throws Exception {
		trackBookedRide("share1@example.com");
		RecyclerView posts = openShareDialog().getDialog().findViewById(R.id.socialNetworksListView);
		// A freshly booked ride offers exactly one post.
		assertEquals(1, posts.getChildCount());
		TextView post = posts.getChildAt(0).findViewById(R.id.view_social_network_share_frame_message);
		assertTrue(post.getText().toString().startsWith(app.getString(R.string.facebook_i_booked_a_ride) + " "));
		assertTrue(post.getText().toString().contains(app.getString(R.string.facebook_im_expected_to_be_picked_up)));

		// With no Facebook session open, tapping the post starts Facebook's LoginActivity.
		posts.getChildAt(0).findViewById(R.id.view_social_network_share_card_background).performClick();
		idle();
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBoardedRideGivesBookedBoardedAndSecurityPostsForFacebookOnly() throws Exception {
		trackBookedRide("share2@example.com");
		// These commands name no vehicle; the assigned vehicle is read back from the job's state
		// below.
		control("{\"action\":\"assign\",\"job_id\":" + jobId + "}");
		control("{\"action\":\"pickup\",\"job_id\":" + jobId + "}");
		waitFor("passenger on board", () -> TextResUtils.getExtendedJobStateToResId(job().mState) == R.string.job_state_pob);
		// Vehicle info loads separately from the job state, so it is awaited before the plate is
		// read.
		waitFor("vehicle info", () -> app.getBookerManager().getPendingTracker().getActiveJobTracker()
				.getVehicleInfo(job().mCompanyId, job().mState.mAssignedVehicle) != null);
		VehicleInfo car = app.getBookerManager().getPendingTracker().getActiveJobTracker().getVehicleInfo(job().mCompanyId, job().mState.mAssignedVehicle);

		RecyclerView list = openShareDialog().getDialog().findViewById(R.id.socialNetworksListView);
		List<SocialPost> posts = Social.getSocialPosts(SocialNetworkIdentifier.FACEBOOK);
		// Three posts are listed. Social's Facebook list is then read by index in the order
		// booked, boarded, security, and Twitter has no posts.
		assertEquals(3, list.getAdapter().getItemCount());
		assertNull(Social.getSocialPosts(SocialNetworkIdentifier.TWITTER));
		String booked = posts.get(0).getTitle(), boarded = posts.get(1).getTitle(), security = posts.get(2).getTitle();
		assertTrue(booked.startsWith(app.getString(R.string.facebook_i_booked_a_ride)));
		assertTrue(booked.contains(app.getString(R.string.facebook_im_expected_to_arrive)));
		assertFalse(booked.contains(app.getString(R.string.facebook_im_expected_to_be_picked_up)));
		assertTrue(boarded.startsWith(app.getString(R.string.facebook_ive_boarded_a_ride)));
		// The security post names the pickup text set by PushTest.bookRide and ends with the
		// vehicle's plate in upper case.
		assertTrue(security.contains(" Jernbanetorget 1, Oslo, "));
		assertTrue(security.endsWith(" " + car.mTags.getString("plate").toUpperCase()));
		FacebookPost post = (FacebookPost) posts.get(1);
		assertEquals(app.getString(R.string.facebook_app_namespace) + ":board", post.getAction());
		assertEquals(app.getString(R.string.facebook_app_namespace) + ":ride", post.getObject());
		// The boarded title is the boarded prefix, a space, and then the booking description
		// stored in the post's data.
		assertEquals(boarded, app.getString(R.string.facebook_ive_boarded_a_ride) + " "
				+ post.getData().getString(SocialShareStatusDialog.KEY_BOOKING_DESCRIPTION));
	}

	@Test
	public void aFailedPostIsToldAndTheDialogStaysOpen() throws Exception {
		trackBookedRide("share3@example.com");
		// the user signed in to Facebook earlier and granted publishing; the Graph API is out of reach here
		Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken("fb-token-ann",
				new Date(System.currentTimeMillis() + 3600_000), null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
				Arrays.asList("publish_actions")), null);
		SocialShareStatusDialog dialog = openShareDialog();
		RecyclerView posts = dialog.getDialog().findViewById(R.id.socialNetworksListView);
		posts.getChildAt(0).findViewById(R.id.view_social_network_share_card_background).performClick();
		waitFor("post result", () -> app.getString(R.string.facebook_post_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the failed post the dialog is still attached and showing.
		assertTrue(dialog.isAdded());
		assertTrue(dialog.getDialog().isShowing());
	}

	@After
	public void signOutOfFacebook() {
		// Closes the session and clears its token, so a later test does not start with this test's
		// token.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		idle();
	}

	private ClientJob job() {
		// getStampedJob returns a wrapper; its mJob is the job copy whose state the tests inspect.
		return app.getBookerManager().getMyJobsTracker().getStampedJob(jobId).mJob;
	}

	/** Books a ride and shows it in the ride tracker, as the booking screen does on success. */
	private void trackBookedRide(String username) throws Exception {
		addAccount(username, "secret12");
		activity = startApp();
		app = (CyriDorAppBase) activity.getApplication();
		PushTest.signIn(app, username);
		jobId = PushTest.bookRide(app);
		// Shows the ride tracker directly instead of reaching it through My bookings as RidesTest
		// does.
		activity.replaceFragment(RideTrackerFragment.newInstance(jobId, true));
		idle();
	}

	private SocialShareStatusDialog openShareDialog() {
		View share = activity.findViewById(R.id.fragment_track_ride_pane_fb_share);
		// The share pane must be visible for the tracked job before it is clicked.
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		idle();
		// The dialog is found by its fragment tag, "dialog".
		SocialShareStatusDialog dialog = (SocialShareStatusDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		RecyclerView list = dialog.getDialog().findViewById(R.id.socialNetworksListView);
		// Gives the list a measure and a 1080 by 1920 layout by hand; without a layout pass the
		// RecyclerView creates no child views, and getChildCount would return 0.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return dialog;
	}
}
