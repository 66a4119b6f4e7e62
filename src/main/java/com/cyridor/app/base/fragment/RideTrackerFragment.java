/*
 * Shows one booked ride: a map with the route, pickup and drop-off markers, the passenger's
 * position and the assigned vehicle, above a scrollable pane with arrival time, vehicle distance,
 * cancel, share and favorite controls. Data arrives through callbacks from the jobs tracker, the
 * active job tracker, the location tracker and the vehicle info map, and most of it leads to
 * fullUpdate or updateJob, which look the job up again by mJobId and redraw views, markers and
 * route. Two inner animators move the vehicle marker and the distance readout toward new values on
 * Handler ticks. Subscriptions are made in onResume and dropped in onPause, while onStart and
 * onStop set and clear the active job tracker's target job id, which gates every vehicle-location
 * update. Route drawing waits for the map's initialized event, which creates the polyline that
 * refreshRoute needs.
 */
package com.cyridor.app.base.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.cyridor.activity.util.RunnableAlertDialog;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.SignalActivity;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.app.base.dialog.BookingReceiptRateFragment;
import com.cyridor.app.base.dialog.SocialShareStatusDialog;
import com.cyridor.app.base.fragment.util.ActiveJobPane;
import com.cyridor.app.base.fragment.widget.ProfileGrid;
import com.cyridor.app.managers.ActiveJobTracker;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.MapUtils;
import com.cyridor.datatypes.ridepoint.AddressLocation;
import com.cyridor.datatypes.ridepoint.Location;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.geo.Geo;
import com.cyridor.geo.LocationTracker;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.passenger.app.map.GoogleMap;
import com.cyridor.passenger.app.map.MapController;
import com.cyridor.passenger.app.map.StandardMarkers;
import com.cyridor.passenger.app.map.fragment.TouchableSupportMapFragment;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.social.Social;
import com.cyridor.social.SocialNetworkIdentifier;
import com.cyridor.social.a_SocialFragment;
import com.cyridor.social.event.SocialEvent;
import com.cyridor.util.TimeFormatter;
import com.cyridor.util.UpdateSubscriber;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for device location, job list changes, vehicle info and route updates,
 * so each callback below runs on this fragment's state and views.
 */
public class RideTrackerFragment extends a_SocialFragment implements LocationTracker.Listener, MyJobsTracker.JobTrackerListener, VehicleInfoMap.VehicleInfoListener, RouteUpdater.RouteUpdateListener {


    /**
     * Slides the vehicle marker from its last drawn point to a new one in TOTAL_STEPS ticks
     * instead of jumping on each location report.
     */
    class MarkerAnimator {

        /**
         * mCurPosition is the last point drawn and becomes the next start in animateTo, so a new
         * target given mid-animation continues from where the marker is rather than from the old
         * start.
         */
        Coords      mStartPosition;
        Coords      mCurPosition;
        Coords      mTargetPosition;

        /**
         * 42 ticks of 20 ms make one move last about 840 ms.
         */
        public static final int STEP_PERIOD = 20;
        public static final int TOTAL_STEPS = 42;

        private Handler mHandler = new Handler();

        /**
         * False until the first target arrives or after inactivate; animateTo then snaps with
         * activate instead of animating from a stale point.
         */
        boolean     mActive = false;

        int         mStep = 0;

        /**
         * Runs once per tick. At step 21 of 42, f is 0.5 and the marker sits halfway, for example
         * lat 10.0 to 10.2 gives 10.1.
         */
        Runnable mTimerTask = new Runnable() {

            // Linear interpolation between the start and target positions, one step per tick.
            @Override
            public void run() {
                try {
                    mStep += 1;

                    float   f = ((float)mStep) / ((float)TOTAL_STEPS);

                    double  lat = f*mTargetPosition.lat + (1f - f)*mStartPosition.lat;
                    double  lon = f*mTargetPosition.lon + (1f - f)*mStartPosition.lon;

                    // Coords takes longitude first, then latitude, here and wherever Coords is
                    // built in this class.
                    mCurPosition = new Coords(lon, lat);
                    standardMarkers.setMarker(StandardMarkers.MarkerType.VEHICLE_MARKER, new Coords(mCurPosition.lon, mCurPosition.lat));

                    // Reposting stops once step reaches TOTAL_STEPS, so the last drawn point is
                    // exactly the target.
                    if ( mStep < TOTAL_STEPS ) {
                        mHandler.postDelayed(mTimerTask, STEP_PERIOD);
                    }
                }catch(Exception e){
                    // An exception is only printed; if it is thrown before postDelayed, no further
                    // tick is queued and the animation ends there.
                    e.printStackTrace();
                }
            }
        };

        /**
         * Snaps to the target. mStep is set to TOTAL_STEPS, so the single run below moves it to
         * 43; with start equal to target, f of 43/42 still yields the target, and 43 is not below
         * 42, so nothing is reposted.
         */
        public void activate(Coords target) {
            mActive = true;
            mCurPosition = target;
            mStartPosition = target;
            mTargetPosition = target;
            mStep = TOTAL_STEPS;

            // Drops any pending tick first so an earlier animation cannot keep moving the marker
            // after the snap.
            mHandler.removeCallbacks(mTimerTask);
            mTimerTask.run();
        }

        /**
         * Restarts the tick count from the current point; a call while inactive falls back to a
         * snap.
         */
        public void animateTo(Coords target) {
            if ( mActive ) {
                mStartPosition = mCurPosition;
                mTargetPosition = target;
                mHandler.removeCallbacks(mTimerTask);
                mStep = 0;
                mHandler.postDelayed(mTimerTask, STEP_PERIOD);
            } else {
                activate(target);
            }
        }

        /**
         * Clears only the flag and the distance label; the vehicle marker stays on the map until
         * another path removes it.
         */
        public void inactivate() {
            mActive = false;
            mDistanceText.setText("");
        }

    }


    /**
     * Counts the distance readout toward a new value; 42 ticks of 70 ms take about 2.9 s.
     */
    class DistanceAnimator {

        public static final int STEP_PERIOD = 70;
        public static final int TOTAL_STEPS = 42;

        private Handler mHandler = new Handler();

        boolean     mActive = false;

        float       mTargetDistance = 0;
        float       mStartDistance = 0;
        float       mCurDistance = 0;

        int         mStep = 0;

        /**
         * Example: from 1200 to 900, after 14 ticks f is 1/3 and the label shows 1100.
         */
        Runnable mTimerTask = new Runnable() {

            // Linear interpolation between the start and target distance, one step per tick.
            @Override
            public void run() {
                mStep += 1;
                float   f = ((float)mStep) / ((float)TOTAL_STEPS);
                mCurDistance = f*mTargetDistance + (1f - f)*mStartDistance;

                // refreshDistanceText also hides the label unless a vehicle is on callout, so
                // ticks while unassigned change nothing visible.
                refreshDistanceText(mCurDistance);

                if ( mStep < TOTAL_STEPS ) {
                    mHandler.postDelayed(mTimerTask, STEP_PERIOD);
                }
            }
        };

        /**
         * Same snap as the marker animator: mStep past the end makes the single run land exactly
         * on the target with no repost.
         */
        public void activate(float target) {
            mActive = true;
            mCurDistance = target;
            mStartDistance = target;
            mTargetDistance = target;
            mStep = TOTAL_STEPS;

            mHandler.removeCallbacks(mTimerTask);
            mTimerTask.run();
        }

        /**
         * Starts from the value currently shown so a new reading does not jump back to the
         * previous start.
         */
        public void animateTo(float target) {
            if ( mActive ) {
                mStartDistance = mCurDistance;
                mTargetDistance = target;
                mHandler.removeCallbacks(mTimerTask);
                mStep = 0;
                mHandler.postDelayed(mTimerTask, STEP_PERIOD);
            } else {
                activate(target);
            }
        }

        /**
         * Clears the label text; later ticks from a pending run can still write to it until they
         * end.
         */
        public void inactivate() {
            mActive = false;
            mDistanceText.setText("");
        }

    }

    /**
     * Request code checked in onActivityResult for the address entry result that sets a new
     * destination.
     */
    public static final int ACTIVITY_ENTER_ADDRESS = 1;
    public static final int ACTIVITY_CONFIRM = 2;
    /**
     * Both animators post on their own Handlers; fullUpdate inactivates both so the next values
     * after a full refresh snap into place.
     */
    private DistanceAnimator mDistanceAnimator = new DistanceAnimator();
    private MarkerAnimator mMarkerAnimator = new MarkerAnimator();
    /**
     * Point the vehicle distance is measured to, set in onLocationChanged to either the
     * passenger's location or the pickup.
     */
    private Coords mReferenceLocation = new Coords();
    /**
     * Replaced or invalidated in updateVehicleLocation; updateMarkerPosition and
     * updateDistanceInfo act only while isValid holds.
     */
    private Coords mVehicleLocation = new Coords();
    /**
     * Built with 30000, added to the jobs tracker in onResume and removed in onPause.
     */
    private UpdateSubscriber mJobTimesSubscriber = new UpdateSubscriber(30000);
    private View mCustomMapFragment;
    private ParallaxScrollView mScrollView;
    private LinearLayout mCompanionLayout;
    private LinearLayout mInfoLayout;
    private LinearLayout mTrackRideLayout;
    private LinearLayout mDistanceTextLayout;
    private LinearLayout mTimeTextLayout;
    private RoutePolyline mRoutePolyline;
    private ImageView mTransparentImageView;
    private FrameLayout mMapFrameLayout;
    private MapController mapController;
    private StandardMarkers standardMarkers;
    private Button mShareStatusButton;
    private Button mCancelRideButton;
    private ProfileGrid mProfileGrid;
    private LinearLayout mShareFacebookButton;
    private LinearLayout mShareButtonsLinearLayout;
    private ProgressDialog mProgressDialog;
    private long mJobId = 0;
    /**
     * Set only when a new destination is submitted, so the route update callbacks show a toast for
     * that request and not for other route updates.
     */
    private boolean mRequestingDestination;
    private ClientJob mJob = null;
    /**
     * Set by the first map MOVE touch; after that refreshRoute no longer refits the camera to the
     * route.
     */
    private boolean cameraHasMoved = false;
    /**
     * False while a gesture on the info pane is in progress, so the map overlay then leaves touch
     * handling to the scroll view.
     */
    private boolean mAllowMapTouch = true;
    private Button mPickupFavoriteButton;
    private Button mDestinationFavoriteButton;
    private boolean mBookingSuccess = false;
    /**
     * Set when the passenger confirms cancellation so updateJob does not also show the
     * ride-was-canceled dialog; reset if cancellation fails.
     */
    private boolean userCancel = false;
    private LiveSource mLiveSource;
    /**
     * Server-time milliseconds from the job tracker; 0 means no estimate, and refreshTimeText then
     * shows the progress bar instead of a time.
     */
    private long mEstimatedPickupTime = 0;
    /**
     * Holds the success dialog built while the fragment was not visible; onResume shows it once
     * and clears this field.
     */
    private Dialog mSuccessDialogToShowOnResume = null;
    private TextView mTimeText;
    private TextView mDistanceText;
    private Handler mHandler = new Handler();
    /**
     * Re-queues itself every 999 ms to count the arrival time down; fullUpdate removes pending
     * runs before starting it so only one chain exists, and onPause stops it.
     */
    private Runnable mTimeTextUpdater = new Runnable() {

        @Override
        public void run() {
            refreshTimeText();
            mHandler.postDelayed(this, 999);
        }

    };

    /**
     * Registered only for a fresh booking. Back clears the whole back stack, opens the booked
     * rides drawer item, unregisters itself and returns true to mark the press as consumed.
     */
    private InterfaceManager.BackButtonCatcher mBackButtonCatcher = new InterfaceManager.BackButtonCatcher() {

        @Override
        public boolean onCatchBackButton() {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            ((CyriDorBase) getActivity()).selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_BOOKED_RIDES);

            mApp.getInterfaceManager().unregisterBackButtonCatcher(this);

            return true;
        }

    };

    /**
     * onResume replaces this instance with a new observer before subscribing, and onPause disposes
     * whichever instance is current, since a disposed DisposableObserver cannot be subscribed
     * again.
     */
    private DisposableObserver<ActiveJobTracker.ActiveJobTrackerEvent> activeJobEventObserver = new DisposableObserver<ActiveJobTracker.ActiveJobTrackerEvent>() {
        @Override
        public void onNext(@NonNull ActiveJobTracker.ActiveJobTrackerEvent event) {
            onActiveJobEvent(event);
        }

        @Override
        public void onError(@NonNull Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Set once the closed state is seen; updateJob then skips all job handling, so the move to the
     * receipt screen happens only once.
     */
    private boolean mClosedJob = false;

    private ActiveJobPane mActiveJobPane;

    private CyriDorAppBase mApp;

    private CustomToolbar mCustomToolbar;

    private ProgressBar mTimeProgressBar;

    private Map<Long, String> mPassengerAvatars = new HashMap<Long, String>();

    public RideTrackerFragment() {

    }

    /**
     * The job id goes into the arguments under "jobId"; a missing or 0 id makes onCreateView use
     * the active job tracker's target job.
     */
    public static RideTrackerFragment newInstance (long jobId) {
        RideTrackerFragment fragment = new RideTrackerFragment();

        Bundle b = new Bundle();
        b.putLong("jobId", jobId);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Variant for the screen after booking; "bookingSuccess" true makes onCreateView show the
     * success dialog, the logo toolbar and lock the drawer.
     */
    public static RideTrackerFragment newInstance(long jobId, boolean bookingSuccess) {
        RideTrackerFragment fragment = new RideTrackerFragment();

        Bundle args = new Bundle();

        args.putLong("jobId", jobId);
        args.putBoolean("bookingSuccess", bookingSuccess);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onProviderChanged() {

    }

    /**
     * Label and its layout use INVISIBLE rather than GONE so the pane keeps its size while no
     * vehicle is on callout.
     */
    private void refreshDistanceText(float distance) {
        boolean driverAssigned = (mJob != null) && (mJob.mState.mState == BaseJob.STATE_CALLOUT);

        mDistanceText.setVisibility(driverAssigned ? View.VISIBLE : View.INVISIBLE);
        mDistanceTextLayout.setVisibility(driverAssigned ? View.VISIBLE : View.INVISIBLE);

        if(driverAssigned) {
            mDistanceText.setText(DistanceFormatter.distanceToString(distance));
        }
    }

    /**
     * Rebuilds the polyline from mJob.mRoute each time; until the map's initialized event creates
     * mRoutePolyline, or while mJob is null, it does nothing.
     */
    private void refreshRoute() {

        if ( mRoutePolyline != null && mJob != null ) {
            // Cleared first so repeated refreshes replace the route instead of appending to it.
            mRoutePolyline.getPoints().clear();

            Route route = mJob.mRoute;

            // Route points are flat lat, lon pairs scaled by a million, so 59329300 then 18068600
            // become lat 59.3293, lon 18.0686. With 5 values the loop reads pairs 0-1 and 2-3 and
            // skips the unpaired last value.
            for ( int i = 1; i < route.mRoutePoints.size(); i+=2 ) {
                double lat = route.mRoutePoints.get(i-1)/1000000d;
                double lon = route.mRoutePoints.get(i)/1000000d;
                mRoutePolyline.getPoints().add(new Coords(lon, lat));
            }

            mRoutePolyline.setStart(mJob.mRoute.mFrom);
            mRoutePolyline.setFinish(mJob.mRoute.mTo);

            // A zero lat or lon is treated as no pickup position, and no pickup marker is set.
            if (mJob.mRoute.mFrom.lat != 0 && mJob.mRoute.mFrom.lon != 0) {
                standardMarkers.setMarker(StandardMarkers.MarkerType.PICKUP, new Coords(mJob.mRoute.mFrom.lon, mJob.mRoute.mFrom.lat));
            }

            // With a zero coordinate on the destination, any earlier drop-off marker is removed so
            // a cleared destination stops showing.
            if (mJob.mRoute.mTo.lat != 0 && mJob.mRoute.mTo.lon != 0) {
                standardMarkers.setMarker(StandardMarkers.MarkerType.DROP_OFF, new Coords(mJob.mRoute.mTo.lon, mJob.mRoute.mTo.lat));
            } else {
                standardMarkers.removeMarker(StandardMarkers.MarkerType.DROP_OFF);
            }

            // Hands the rebuilt points to the map controller, which draws the target polyline set
            // in the initialized event.
            mapController.setTargetPolylinePoints(mRoutePolyline.getPoints());

            // The camera follows the route only until the passenger has moved the map once.
            if (!cameraHasMoved) {
                updateCameraToMatchRoute();
            }
        }

    }

    /**
     * Shown only while a vehicle is on callout, like the distance label, and rerun every 999 ms by
     * mTimeTextUpdater.
     */
    private void refreshTimeText() {
        boolean driverAssigned = (mJob != null) && (mJob.mState.mState == BaseJob.STATE_CALLOUT);

        mTimeText.setVisibility(driverAssigned ? View.VISIBLE : View.INVISIBLE);
        mTimeTextLayout.setVisibility(driverAssigned ? View.VISIBLE : View.INVISIBLE);

        if(driverAssigned) {
            int t = 0;
            if ( mEstimatedPickupTime != 0 ) {
                // Milliseconds left until the estimate, divided by 1000 and clamped at 0: an
                // estimate 90500 ms ahead of server time gives 90 s.
                t = (int)(mEstimatedPickupTime - ClientSessionManager.serverTimeMillis())/1000;
                t = Math.max(t,0);
            }
            // A positive count shows a tilde and the digital duration; 0, from a past or missing
            // estimate, shows the progress bar instead.
            if ( t > 0 ) {
                mTimeText.setText("~" + TimeFormatter.digitalDurationToString(t));
                mTimeProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mTimeText.setText("");
                mTimeProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created in onCreateView; the cancel button uses it to ask for confirmation and then run
     * mCancelJobRunnable.
     */
    RunnableAlertDialog mRunnableAlert;

    /**
     * Shown by onCancelSuccess after a cancellation the passenger asked for.
     */
    private void showCancelRideDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getResources().getString(R.string.Ride_successfully_canceled));

        dialogBuilder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Shown by updateJob when the job turns canceled without the passenger having asked, that is
     * while userCancel is false.
     */
    private void showRideWasCanceledDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.your_ride_was_canceled);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Custom dialog for a new booking, shown now if the fragment is visible or kept for onResume
     * otherwise.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.booking_success_dialog);

        // Sets the enter and exit animation style and a fully transparent window background so
        // only the layout's own shape shows.
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingSuccessDialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        Button ok = (Button) dialog.findViewById(R.id.dialog_booking_success_ok);

        ok.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        // Before Lollipop the dialog's title divider is looked up by its framework id name and
        // coloured transparent.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final int divierId = dialog.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(divierId);
            divider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        // isVisible is false while the view is being created, so a call from onCreateView usually
        // defers the dialog to onResume.
        if ( isVisible() ) {
            dialog.show();
        } else {
            mSuccessDialogToShowOnResume = dialog;
        }
    }

    /**
     * Re-reads the job from the jobs tracker and brings the pane, buttons, markers and navigation
     * in line with its state. Ends by sizing the map, refreshing the pane and redrawing the route,
     * even when the job is missing.
     */
    private void updateJob() {
        // Cleared first so a job no longer in the tracker leaves mJob null and the rest of the
        // class treats it as absent.
        mJob = null;


        MyJobsTracker.StampedJob sj = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJobId);
        mJob = sj != null ? sj.mJob : null;

        boolean trackrideVis = false;

        // After the closed state has been handled once, only the track-ride layout, map height,
        // pane and route are refreshed.
        if ( mJob != null && !mClosedJob) {

            mActiveJobPane.updateJob(mJob);

            mActiveJobPane.setVehicleInfo(mLiveSource.getVehicleInfo(mJob.mCompanyId, mJob.mState.mAssignedVehicle), mLiveSource.getCompanyInfo(mJob.mCompanyId));

            // The arrival and distance block shows only for an open job whose vehicle is on
            // callout.
            trackrideVis = mJob.isOpen() && (mJob.mState.mState == BaseJob.STATE_CALLOUT);

            // Visibility is read before the change so the scroll view is invalidated only when the
            // cancel button actually appears or disappears.
            int currentCancelRideButtonVisibility = mCancelRideButton.getVisibility();

            // Cancel is offered only while the open job is inactive or on callout; any other
            // state, or a job that is no longer open, hides it.
            if ( mJob.isOpen() ) {
                if ( mJob.mState.mState == BaseJob.STATE_INACTIVE || mJob.mState.mState == BaseJob.STATE_CALLOUT ) {
                    mCancelRideButton.setVisibility(View.VISIBLE);
                } else {
                    mCancelRideButton.setVisibility(View.GONE);
                }

            } else {
                mCancelRideButton.setVisibility(View.GONE);
            }

            if ( currentCancelRideButtonVisibility != mCancelRideButton.getVisibility() ) {
                mScrollView.postInvalidate();
            }


            // Reapplies the last known device location so the pickup-or-passenger reference and
            // my-location marker match the new job data.
            android.location.Location loc = mApp.getLocationTracker().getLastKnownLocation();
            onLocationChanged(loc);

            // Once the job is no longer open, the active job tracker stops targeting any job and
            // the vehicle marker is removed.
            if (!mJob.isOpen()) {
                mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(0);
                standardMarkers.removeMarker(StandardMarkers.MarkerType.VEHICLE_MARKER);
            }

            // Favorite buttons

            if(mJob.mRoute.mFrom != null) {
                // Buttons start disabled in onCreateView; a known endpoint enables them and the
                // star glyph shows whether it is already a favorite.
                mPickupFavoriteButton.setEnabled(true);

                if (mApp.getFavoritesManager().contains(mJob.mRoute.mFrom)) {
                    mPickupFavoriteButton.setText(R.string.fa_star);
                } else {
                    mPickupFavoriteButton.setText(R.string.fa_star_o);
                }
            }

            if (mJob.mRoute.mTo != null) {
                mDestinationFavoriteButton.setEnabled(true);

                if(mApp.getFavoritesManager().contains(mJob.mRoute.mTo)) {
                    mDestinationFavoriteButton.setText(R.string.fa_star);
                } else {
                    mDestinationFavoriteButton.setText(R.string.fa_star_o);
                }
            }

            // The extended state's string resource id is used as the state key for the share,
            // canceled and closed checks below.
            int stateResId = TextResUtils.getExtendedJobStateToResId(mJob.mState);

            if(CyriDorAppSettings.socialSharingEnabled) {
                mShareFacebookButton.setVisibility(View.VISIBLE);
            } else {
                mShareFacebookButton.setVisibility(View.GONE);
            }

            // Share buttons are hidden for a canceled job or when no social network has been
            // initialized.
            if ((stateResId == R.string.job_status_canceled) || (!Social.hasInitializedSocialNetworks())) {
                mShareButtonsLinearLayout.setVisibility(View.INVISIBLE);
            }

            // oldResId stops the dialog from reappearing on every update: it shows only on the
            // update where the state first becomes canceled.
            if ( (oldResId != stateResId ) && ( stateResId  == R.string.job_status_canceled)) {
                if(!userCancel) {
                    showRideWasCanceledDialog();
                }
            }

            // A closed job leaves this screen: the back stack is cleared, the new booking drawer
            // item is selected and the receipt and rating screen for this job is added.
            if ( stateResId == R.string.job_status_closed) {
                mClosedJob = true;

                ((CyriDorBase) getActivity()).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((CyriDorBase) getActivity()).resetCurrentFragment();
                ((CyriDorBase) getActivity()).selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_NEW_BOOKING);


                BookingReceiptRateFragment fragment = BookingReceiptRateFragment.newInstance(mJob.mId);
                ((CyriDorBase) getActivity()).addFragment(fragment);
            }

            // The companion section appears only when more than one client info entry is present,
            // for example two entries for a shared ride.
            if (mJob.getExtra() != null && mJob.getExtra().getJsonClientInfos().length() > 1) {
                mCompanionLayout.setVisibility(View.VISIBLE);
            } else {
                mCompanionLayout.setVisibility(View.GONE);
            }

            // Save old resource ID to prevent popping up "ride canceled" dialog multiple times
            oldResId = stateResId;
        }

        // Runs whether or not a job was found, so a missing job hides the arrival and distance
        // block.
        mTrackRideLayout.setVisibility(trackrideVis ? View.VISIBLE : View.GONE);

        // Stretches the map so map plus info pane fill the fragment: in a 1800 px view with an 800
        // px pane, a 600 px map becomes 1000 px.
        if(mMapFrameLayout.getHeight() + mInfoLayout.getHeight() < getView().getHeight()) {
            mMapFrameLayout.getLayoutParams().height = getView().getHeight() - mInfoLayout.getHeight();
        }

        mActiveJobPane.refresh();

        refreshRoute();
    }

    /**
     * Keeps the previous estimate when the job is not in the tracker.
     */
    private void updateJobTiming() {
        MyJobsTracker.StampedJob sj = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJobId);

        if ( sj != null ) {
            mEstimatedPickupTime = sj.mEstimatedWhen;
        }
    }

    /**
     * An invalid vehicle location stops the marker animation instead of moving the marker to it.
     */
    private void updateMarkerPosition(Coords targetLoc) {
        if ( mVehicleLocation.isValid() ) {
            mMarkerAnimator.animateTo(targetLoc);
        } else {
            mMarkerAnimator.inactivate();
        }
    }

    /**
     * Vehicle positions are read only while the active job tracker targets this job; for any other
     * job the vehicle marker is removed once and the location invalidated.
     */
    private void updateVehicleLocation() {
        boolean isTargetJob = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId() == mJobId;

        if ( isTargetJob ) {
            List<VehicleLocation> lvl = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getVehicleLocations();

            if ( !lvl.isEmpty() ) {
                // Only the first reported vehicle is used.
                mVehicleLocation = lvl.get(0).mLocation.toCoords();
            } else {
                mVehicleLocation.invalidate();
            }

            // A new Coords is passed so the animator never keeps a reference to mVehicleLocation,
            // which invalidate changes in place.
            updateMarkerPosition(new Coords(mVehicleLocation.lon, mVehicleLocation.lat));

        } else {
            if ( standardMarkers.hasMarker(StandardMarkers.MarkerType.VEHICLE_MARKER )) {
                standardMarkers.removeMarker(StandardMarkers.MarkerType.VEHICLE_MARKER);
                mVehicleLocation.invalidate();
            }
        }

        // An unassigned vehicle state removes the marker even when a location was just reported.
        if(mJob != null && TextResUtils.getExtendedJobStateToResId(mJob.mState) == R.string.job_vehicle_unassigned) {
            standardMarkers.removeMarker(StandardMarkers.MarkerType.VEHICLE_MARKER);
        }

        // Distance depends on the vehicle location just set, so it is recomputed last.
        updateDistanceInfo();
    }

    /**
     * Full refresh in a fixed order: timing first so the arrival text uses the new estimate,
     * animators reset so the next values snap, the job before the vehicle since vehicle handling
     * reads mJob's state.
     */
    public void fullUpdate() {

        updateJobTiming();

        // Removing pending runs before starting a new one keeps a single once-per-second chain.
        mHandler.removeCallbacks(mTimeTextUpdater);
        mTimeTextUpdater.run();

        mDistanceAnimator.inactivate();
        mMarkerAnimator.inactivate();

        updateJob();
        updateVehicleLocation();
        updateDistanceInfo();
    }

    /**
     * Called from the observer subscribed in onResume. Job updates are applied only for the
     * targeted job; vehicle updates rely on updateVehicleLocation's own target check.
     */
    public void onActiveJobEvent(ActiveJobTracker.ActiveJobTrackerEvent ev)
    {
        boolean isTargetJob = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId() == mJobId;
        switch (ev) {
            case JOB_UPDATED:
                if ( isTargetJob ) {
                    updateJob();
                }
                break;
            case VEHICLE_UPDATED:
                updateVehicleLocation();
            default:
                break;
        }
    }

    /**
     * Handles the address entry result: after confirmation, a destination different from the
     * booking manager's current one is set and a blocking progress dialog shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_ENTER_ADDRESS:
                if (resultCode == Activity.RESULT_OK) {
                    // The AddressLocation is built before the null check on address; the
                    // confirmation dialog only appears for a non-null address.
                    Address address = data.getParcelableExtra("address");
                    final AddressLocation finishLocation = new AddressLocation(address);

                    if (address != null) {
                        AlertDialog.Builder askIfSureDialogBuilder = new AlertDialog.Builder(getActivity());
                        askIfSureDialogBuilder.setTitle(getResources().getString(R.string.Are_you_sure_q));
                        askIfSureDialogBuilder.setMessage(getResources().getString(R.string.are_you_sure_set_destination) + "\n\n" + finishLocation.stringifyLocal());
                        askIfSureDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Location to = mApp.getBookingManager().getRidePointTo().getLocation();

                                // Exact lat and lon equality with the current destination means
                                // nothing is sent and the dialog just closes.
                                if(to != null && (finishLocation.getGeoPoint().getCoords().lat == to.getGeoPoint().getCoords().lat && finishLocation.getGeoPoint().getCoords().lon == to.getGeoPoint().getCoords().lon)) {
                                } else {
                                    mRequestingDestination = true;
                                    mApp.getBookingManager().setRidePointTo(finishLocation);

                                    // Only one progress dialog at a time; onRouteUpdateSuccess and
                                    // onRouteUpdateFail dismiss it, null the field and clear
                                    // mRequestingDestination.
                                    if (mProgressDialog == null) {
                                        mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.updating_ppp), true, false);
                                    }
                                }

                                dialog.dismiss();
                            }

                        });

                        askIfSureDialogBuilder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });

                        AlertDialog dialog = askIfSureDialogBuilder.create();

                        dialog.show();
                    }
                }

                break;
        }
    }

    /**
     * Builds the views, the map and its controller and the button handlers. Job data is applied
     * later, from onResume through fullUpdate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // against a container.
        View    v = inflater.inflate(R.layout.fragment_ridetracker, null);

        mApp = (CyriDorAppBase) getActivity().getApplicationContext();

        mRunnableAlert = new RunnableAlertDialog(getActivity());

        // The active job tracker is also the live source that supplies vehicle and company info to
        // the pane.
        mLiveSource = mApp.getBookerManager().getPendingTracker().getActiveJobTracker();

        mCustomToolbar = (CustomToolbar) getActivity().findViewById(R.id.toolbar);

        if ( getArguments() != null ) {
            mJobId = getArguments().getLong("jobId");

            mBookingSuccess = getArguments().getBoolean("bookingSuccess");
        }

        // A 0 job id, as when the arguments lack one, falls back to the job the active job tracker
        // currently targets.
        if (mJobId == 0) {
            mJobId = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId();
        }

        mActiveJobPane = new ActiveJobPane();

        mActiveJobPane.init(getActivity(), v.findViewById(R.id.activeride_aride_pane), this, mApp);

        mMapFrameLayout = (FrameLayout) v.findViewById(R.id.fragment_ridetracker_map_frame);
        mTrackRideLayout = (LinearLayout) v.findViewById(R.id.act_trackride_calloutinfo_layout);

        mCustomMapFragment = v.findViewById(R.id.fragment_map_search_fragment_map);

        // Retrieve the ParallaxScrollView reference
        mScrollView = (ParallaxScrollView) v.findViewById(R.id.fragment_ridetracker_scrollview);

        // Slides the track-ride block down 200 px into place over one second and keeps the end
        // position.
        Animation animation = new TranslateAnimation(0, 0, -200, 0);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        mTrackRideLayout.startAnimation(animation);

        mInfoLayout = (LinearLayout) v.findViewById(R.id.fragment_ridetracker_info_layout);

        // Any touch on the info pane cancels the slide-in animation. mAllowMapTouch goes false
        // when a gesture starts and true on up, cancel or outside, and the event is consumed.
        mInfoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTrackRideLayout.clearAnimation();
                mTrackRideLayout.setAnimation(null);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        mAllowMapTouch = true;
                        break;
                    default:
                        mAllowMapTouch = false;
                        break;
                }

                return true;
            }

        });

        mTransparentImageView = (ImageView) v.findViewById(R.id.fragment_ridetracker_transparent_image);
        // Transparent overlay above the map that decides whether a drag moves the map or scrolls
        // the page.
        mTransparentImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // On down and move, if the pane is not being touched, the scroll view is told
                    // not to intercept, and false lets the event reach the map beneath.
                    case MotionEvent.ACTION_DOWN:
                        if (mAllowMapTouch) {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        // Disallow ScrollView to intercept touch events.
                        return false;

                    // On release the scroll view may intercept again, and the event is consumed
                    // here.
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (mAllowMapTouch) {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        return false;

                    default:
                        return true;
                }
            }
        });

        // The map is the child fragment with this id in the inflated layout; GoogleMap wraps it
        // and MapController drives markers, polyline and camera.
        TouchableSupportMapFragment fragment = (TouchableSupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.fragment_map_search_fragment_map);

        GoogleMap map = new GoogleMap(this.getContext(), fragment, this);

        mapController = new MapController(map);

        // Map events arrive asynchronously. The route can be drawn only after the initialized
        // event creates the polyline, which is why refreshRoute checks for it.
        mapController.getSubject().subscribe(new DisposableObserver<MapController.Event>() {
            @Override
            public void onNext(@NonNull MapController.Event event) {
                if (event instanceof MapController.InitializedEvent) {
                    mRoutePolyline = new RoutePolyline(MapUtils.DEFAULT_ROUTE_COLOR);
                    mapController.setTargetPolyline(mRoutePolyline);
                    refreshRoute();
                } else if (event instanceof MapController.TouchEvent) {
                    MapController.TouchEvent tev = (MapController.TouchEvent) event;
                    switch (tev.getType()) {
                        // Any camera move by touch stops automatic refitting for the rest of this
                        // fragment's life.
                        case MOVE:
                            cameraHasMoved = true;
                            break;
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        standardMarkers = new StandardMarkers(this.getContext(), mapController);

        // Placeholder at 0,0 until onLocationChanged gets a device location.
        standardMarkers.setMarker(StandardMarkers.MarkerType.MY_LOCATION, new Coords(0,0));

        mPickupFavoriteButton = (Button) v.findViewById(R.id.pickupFavouriteButton);
        mDestinationFavoriteButton = (Button) v.findViewById(R.id.destinationFavouriteButton);

        // Disabled until updateJob finds the pickup or destination.
        mPickupFavoriteButton.setEnabled(false);
        mDestinationFavoriteButton.setEnabled(false);

        mCancelRideButton = (Button)v.findViewById(R.id.trackRideCancelButton);
        // Asks for confirmation; Yes runs mCancelJobRunnable and No does nothing.
        mCancelRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRunnableAlert.show(R.string.Cancel_ride,R.string.Are_you_sure_q,R.string.Yes,R.string.No,mCancelJobRunnable, null);
            }
        });

        mShareStatusButton = (Button) v.findViewById(R.id.shareStatusButton);
        mShareStatusButton.setOnClickListener(new View.OnClickListener() {
            // One progress dialog per listener, dismissed and cleared on both token success and
            // failure.
            private ProgressDialog progressDialog;

            private void dismissDialog() {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
            }

            @Override
            public void onClick(final View v1) {
                Answers.getInstance().logCustom(new CustomEvent("TrackRide"));
                this.progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);

                // Asks for a tracking token for the current job; the token text is then offered
                // through the system share chooser.
                mApp.getBookerManager().getJobTrackerToken(mJob.mId,
                        new BookerManager.GetJobTrackerTokenCallback() {
                            @Override
                            public void onGetToken(String token) {
                                Intent                      sendIntent;

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                // The token is sent as plain text.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, token);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_status)));
                                dismissDialog();
                            }

                            @Override
                            public void onGetTokenFailed() {
                                dismissDialog();
                            }
                        });
            }
        });

        mShareButtonsLinearLayout = (LinearLayout) v.findViewById(R.id.shareButtonsLinearLayout);

        mShareFacebookButton = (LinearLayout) v.findViewById(R.id.fragment_track_ride_pane_fb_share);
        mShareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Facebook share dialog for this job id.
                SocialShareStatusDialog dialog = SocialShareStatusDialog.newInstance(SocialNetworkIdentifier.FACEBOOK, mJobId);
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // Ride distance and time text

        mDistanceText = (TextView) v.findViewById(R.id.act_trackride_distance_text);
        mTimeText = (TextView) v.findViewById(R.id.act_trackride_time_text);
        mTimeProgressBar = (ProgressBar) v.findViewById(R.id.act_trackride_time_progress_bar);

        mDistanceTextLayout = (LinearLayout) v.findViewById(R.id.fragment_ridetracker_distance_layout);
        mTimeTextLayout = (LinearLayout) v.findViewById(R.id.fragment_ridetracker_arrival_layout);

        // Opens SignalActivity from the track-ride block.
        v.findViewById(R.id.act_trackride_signal_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), SignalActivity.class);
                        startActivity(i);
                    }
                }
        );

        mScrollView.setSmoothScrollingEnabled(true);

        // Start scrolled down, then scroll up
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when getBottom is known: the page jumps to its
                // bottom, then scrollY animates back to 0 over one second.
                mScrollView.scrollTo(0, mScrollView.getBottom());
                // Scroll up to top
                ObjectAnimator.ofInt(mScrollView, "scrollY", mScrollView.getScrollY(), 0).setDuration(1000).start();
            }
        });

        // The map fades in from transparent to opaque over one second and stays opaque.
        AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);
        animation2.setDuration(1000);
        animation2.setFillAfter(true);
        mCustomMapFragment.startAnimation(animation2);

        // mJob is still null on a fresh view, so this returns at once; the camera is fitted once
        // refreshRoute runs with a job.
        updateCameraToMatchRoute();

        // A fresh booking shows the logo, intercepts back so it returns to booked rides, locks the
        // drawer and shows the success dialog; otherwise the toolbar shows the booked ride header.
        if (mBookingSuccess) {
            mCustomToolbar.showLogotype();

            mApp.getInterfaceManager().registerBackButtonCatcher(mBackButtonCatcher);

            ((CyriDorBase) getActivity()).setDrawerLocked(true);

            showSuccessDialog();
        } else {
            mCustomToolbar.showHeader();
            mCustomToolbar.setHeader(R.string.Booked_ride);
        }

        mCompanionLayout = (LinearLayout) v.findViewById(R.id.companionLayout);

        mProfileGrid = (ProfileGrid) v.findViewById(R.id.act_trackride_profile_grid);

        return v;
    }

    /**
     * mApp is checked because it is set only in onCreateView, which may not have run before
     * destruction.
     */
    @Override
    public void onDestroy() {
        if ( mApp != null ) {
            mApp.getInterfaceManager().unregisterBackButtonCatcher(mBackButtonCatcher);
        }
        super.onDestroy();
    }

    /**
     * Every jobs event triggers a full refresh. For JOBEVENT_UPDATED a second full refresh runs
     * when jobId is non-zero or equals mJobId; jobId 7 with mJobId 12 passes because it is
     * non-zero.
     */
    @Override
    public void onJobsEvent(int eventType, long jobId) {
        fullUpdate();
        switch ( eventType ) {
            case MyJobsTracker.JOBEVENT_UPDATED:
                if ( (jobId != 0) || (jobId == mJobId) ) {
                    fullUpdate();
                }
                break;
            case MyJobsTracker.JOBEVENT_TIMINGUPDATED:
                updateJobTiming();
                break;
        }
    }

    /**
     * -1 before any state has been seen, so the first canceled state seen by updateJob counts as a
     * change.
     */
    private int oldResId = -1;

    /**
     * Live source vehicle updates refresh the vehicle position; other events are ignored.
     */
    public void onLiveEvent(LiveSource.LiveSourceEvent ev) {
        switch ( ev ) {
            case VEHICLES_LOCATIONS_UPDATE:
                updateVehicleLocation();
                break;
        }
    }

    /**
     * Requires both a job and a location. Picks the point vehicle distance is measured to, moves
     * the my-location marker and recomputes distance.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {

        if ( mJob != null && location != null ) {

            Coords loc = new Coords(location.getLongitude(), location.getLatitude());

            double d = Geo.getDistance(mJob.mRoute.mFrom, loc);

            // When the device is more than 1000.0, as Geo.getDistance measures, from the pickup,
            // distance is shown to the pickup; closer, it is shown to the device itself.
            if ( d > 1000.0 ) {
                mReferenceLocation = new Coords(mJob.mRoute.mFrom);
            } else {
                mReferenceLocation = loc;
            }

            // The my-location marker always follows the device, whichever reference point was
            // chosen.
            standardMarkers.setMarker(StandardMarkers.MarkerType.MY_LOCATION, new Coords(loc.lon, loc.lat));
            updateDistanceInfo();
        }
    }

    /**
     * Undoes each registration made in onResume and stops the once-per-second arrival text
     * updates.
     */
    @Override
    public void onPause() {

        mApp.getLocationTracker().removeListener(this);
        mApp.getBookerManager().getMyJobsTracker().getAssignedVehicleInfoMap().unsubscribe(this);
        activeJobEventObserver.dispose();
        mApp.getBookerManager().getMyJobsTracker().unsubscribe(this);
        mApp.getBookerManager().getMyJobsTracker().removeJobTimesSubscriber(mJobTimesSubscriber);
        mHandler.removeCallbacks(mTimeTextUpdater);

        super.onPause();

    }

    /**
     * Shows a deferred success dialog, registers every listener, applies the last known location
     * and runs a full refresh. Any exception in this block is only printed, so the remaining steps
     * after it are skipped.
     */
    @Override
    public void onResume() {

        super.onResume();

        if ( mSuccessDialogToShowOnResume != null ) {
            mSuccessDialogToShowOnResume.show();
            mSuccessDialogToShowOnResume = null;
        }

        try {

            mApp.getLocationTracker().addListener(this);
            mApp.getBookerManager().getMyJobsTracker().getAssignedVehicleInfoMap().subscribe(this);
            // A new observer is created on each resume because the previous one was disposed in
            // onPause.
            mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getEventManager().getSubject().subscribe(activeJobEventObserver = new DisposableObserver<ActiveJobTracker.ActiveJobTrackerEvent>(){
                @Override
                public void onNext(@NonNull ActiveJobTracker.ActiveJobTrackerEvent activeJobTrackerEvent) {
                    onActiveJobEvent(activeJobTrackerEvent);
                }

                @Override
                public void onError(@NonNull Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
            mApp.getBookerManager().getMyJobsTracker().subscribe(this);

            // Called before fullUpdate, while mJob may still be null, in which case
            // onLocationChanged does nothing; updateJob applies the location again once the job is
            // loaded.
            android.location.Location loc = mApp.getLocationTracker().getLastKnownLocation();
            onLocationChanged(loc);

            mApp.getBookerManager().getMyJobsTracker().addJobTimesSubscriber(mJobTimesSubscriber);

            fullUpdate();

            // Click handlers are set on each resume, replacing the previous ones. A favorite
            // pickup only shows a toast; otherwise a dialog asks before adding it.
            mPickupFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mJob.mRoute.mFrom != null) {
                        if (mApp.getFavoritesManager().contains(new Coords(mJob.mRoute.mFrom))) {
                            Toast.makeText(getActivity(), R.string.this_location_is_already_a_favorite, Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder favoritesDialogBuilder = new AlertDialog.Builder(getActivity());

                            favoritesDialogBuilder.setTitle(getResources().getString(R.string.add_to_favorites_q));

                            favoritesDialogBuilder.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A duplicate is ignored, so the star, server sync and toast
                                    // still follow.
                                    try {
                                        mApp.getFavoritesManager().addFavorite(getActivity(), mJob.mRoute.mFromText, mJob.mRoute.mFrom);
                                    } catch(FavoritesManager.DuplicateFavoriteException e) {
                                    }

                                    mPickupFavoriteButton.setText(R.string.fa_star);

                                    // Sends the favorites list to the server after the local add.
                                    mApp.getFavoritesManager().serverSetFavorites();

                                    Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();

                                    dialog.dismiss();
                                }

                            });

                            favoritesDialogBuilder.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = favoritesDialogBuilder.create();

                            dialog.show();
                        }

                    }
                }
            });

            // Same flow for the destination, with fixed OK and CANCEL labels on the dialog.
            mDestinationFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mJob.mRoute.mTo != null) {
                        if (mApp.getFavoritesManager().contains(mJob.mRoute.mTo)) {
                            Toast.makeText(getActivity(), R.string.this_location_is_already_a_favorite, Toast.LENGTH_SHORT).show();

                        } else {
                            AlertDialog.Builder favoritesDialogBuilder = new AlertDialog.Builder(getActivity());

                            favoritesDialogBuilder.setTitle(getResources().getString(R.string.add_to_favorites_q));

                            favoritesDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        mApp.getFavoritesManager().addFavorite(getActivity(), mJob.mRoute.mToText, mJob.mRoute.mTo);
                                    } catch(FavoritesManager.DuplicateFavoriteException e) {
                                    }

                                    mDestinationFavoriteButton.setText(R.string.fa_star);

                                    mApp.getFavoritesManager().serverSetFavorites();

                                    Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();

                                    dialog.dismiss();
                                }

                            });

                            favoritesDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = favoritesDialogBuilder.create();

                            dialog.show();
                        }

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the destination address changes and a job is shown, asks the booking manager's route
     * updater for the route, checking each link for null first.
     */
    @Override
    public void onRouteUpdateEvent(int evType) {
        switch (evType) {
            case RouteUpdater.ROUTEEVENT_TO_ADDRESS_UPDATED:
                if (mJob != null) {
                    if (mApp != null
                            && mApp.getBookingManager() != null
                            && mApp.getBookingManager().getRouteUpdater() != null) {
                        mApp.getBookingManager().getRouteUpdater().getRoute();
                    }
                }
                break;
        }
    }

    /**
     * Nothing extra is saved; the job id and booking flag come from the arguments, which the
     * framework restores with the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * No social event is handled here.
     */
    @Override
    public void onSocialEvent(SocialNetworkIdentifier snid, SocialEvent event) {
        switch ( event ) {
            default:
                return;
        }
    }

    /**
     * While started, the active job tracker targets this job, which is what the isTargetJob checks
     * in the vehicle and job event handlers compare against.
     */
    @Override
    public void onStart() {
        super.onStart();
        mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(mJobId);
    }

    /**
     * Clears the target with 0 so no job is followed while the screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(0);
    }

    /**
     * Updated vehicle info refreshes the pane, reading vehicle and company info again when a job
     * is known.
     */
    @Override
    public void onVehicleInfoEvent(int what, int vehicleId) {
        switch ( what ) {
            case VehicleInfoMap.VEHCILEINFO_EVENT_UPDATED:
                if ( mJob != null ) {
                    mActiveJobPane.setVehicleInfo(mLiveSource.getVehicleInfo(mJob.mCompanyId, mJob.mState.mAssignedVehicle), mLiveSource.getCompanyInfo(mJob.mCompanyId));
                }
                mActiveJobPane.refresh();
                break;
        }
    }

    /**
     * Centres on the pickup when there is no destination, otherwise fits the camera to a box
     * around the route and both endpoints.
     */
    public void updateCameraToMatchRoute() {
        if ( mJob == null ) {
            return;
        }

        // A zero lat or lon on the destination means none is set: only the pickup marker shows and
        // the camera moves to it.
        if ( (mJob.mRoute.mTo.lat == 0) || (mJob.mRoute.mTo.lon == 0)) {
            standardMarkers.setMarker(StandardMarkers.MarkerType.PICKUP, new Coords(mJob.mRoute.mFrom.lon, mJob.mRoute.mFrom.lat));
            standardMarkers.removeMarker(StandardMarkers.MarkerType.DROP_OFF);
            mapController.moveToCoords(new Coords(mJob.mRoute.mFrom.lon, mJob.mRoute.mFrom.lat));
        }
        else {
            // Bounds grow to include every decoded route point, read in the same scaled lat, lon
            // pairs as refreshRoute, plus the destination and pickup, so a short or empty route
            // still frames both ends.
            MapUtils.MapBounds  minmax = new MapUtils.MapBounds();

            Route route = mJob.mRoute;

            for ( int i = 1; i < route.mRoutePoints.size(); i+=2 ) {
                double lat = route.mRoutePoints.get(i-1)/1000000d;
                double lon = route.mRoutePoints.get(i)/1000000d;
                minmax.expandToFit(lat, lon);
            }

            minmax.expandToFit(mJob.mRoute.mTo.lat, mJob.mRoute.mTo.lon);
            minmax.expandToFit(mJob.mRoute.mFrom.lat, mJob.mRoute.mFrom.lon);

            mapController.moveToBounds(minmax.southWestLat, minmax.southWestLon, minmax.northEastLat, minmax.northEastLon);

        }

    }

    /**
     * Animates the readout to the distance between the reference point and the vehicle; if either
     * is invalid the animator is inactivated and the label cleared.
     */
    public void updateDistanceInfo() {

        if (mReferenceLocation.isValid() && mVehicleLocation.isValid()) {
            double d = Geo.getDistance(mReferenceLocation, mVehicleLocation);
            mDistanceAnimator.animateTo((float)d);
        } else {
            mDistanceAnimator.inactivate();
        }

    }

    /**
     * Runs when the passenger confirms cancellation; with no job loaded it does nothing.
     */
    RunnableAlertDialog.AlertRunnable mCancelJobRunnable = new RunnableAlertDialog.AlertRunnable() {
        @Override
        public void run(Object context) {
            if ( mJob != null ) {

                mApp.getBookerManager().cancelJob(mJob.mId, mBookerResponseHandler);
                // Set before the server answers so the canceled state in updateJob does not also
                // show the ride-was-canceled dialog.
                userCancel = true;
                mApp.getInterfaceManager().showProgressDialog("cancelRide", getResources().getString(R.string.cancel), false, null, getResources().getString(R.string.icon_make_booking));
            }
        }
    };

    /**
     * Receives the cancellation result and route update results; the booking and join callbacks do
     * nothing here.
     */
    BookerManager.BookerResponseHandler mBookerResponseHandler = new BookerManager.BookerResponseHandler() {
        @Override
        public void onCancelFail(int reason) {
            Answers.getInstance().logCustom(new CustomEvent("JobCanceled")
                    .putCustomAttribute("Success", Boolean.toString(false)));

            // Failed cancellation resets the flag so a later cancel by anyone else shows the
            // ride-was-canceled dialog again.
            userCancel = false;

            mApp.getInterfaceManager().hideProgressDialog("cancelRide");
        }

        @Override
        public void onCancelSuccess(long id) {
            Answers.getInstance().logCustom(new CustomEvent("JobCanceled")
                    .putCustomAttribute("Success", Boolean.toString(true)));

            mApp.getInterfaceManager().hideProgressDialog("cancelRide");

            showCancelRideDialog();

            // After a successful cancel the screen closes with back when there is something to go
            // back to; otherwise the booked rides drawer item is opened.
            if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getActivity().onBackPressed();
            } else {
                ((CyriDorBase) getActivity()).selectDrawerItem(NavigationDrawerFragment.DRAWER_ITEM_BOOKED_RIDES);
            }
        }

        // Returns the reason code unchanged.
        @Override
        public int onBookingFail(int reason) {
            return reason;
        }

        @Override
        public void onBookingSuccess(long id) {

        }

        @Override
        public void onJoinJobSuccess(RideShareTicket ticket, ClientJob job) {

        }

        // Both route callbacks dismiss the destination progress dialog and clear its field; the
        // toast appears only if this fragment requested a destination.
        @Override
        public void onRouteUpdateFail(int result) {
            if(mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = null;
            }

            if(mRequestingDestination) {

                Toast.makeText(getActivity(), R.string.destination_couldnt_be_set, Toast.LENGTH_SHORT).show();

                mRequestingDestination = false;
            }
        }

        @Override
        public void onRouteUpdateSuccess(long bookingId) {
            if(mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = null;
            }

            if(mRequestingDestination) {

                Toast.makeText(getActivity(), R.string.destination_has_been_set, Toast.LENGTH_SHORT).show();

                mRequestingDestination = false;
            }
        }

    };

}
