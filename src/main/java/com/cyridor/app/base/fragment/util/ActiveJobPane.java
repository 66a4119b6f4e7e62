/*
 * Fills a ride-tracking pane from the current job and its assigned vehicle, and lets the rider
 * call the driver or open the driver's photo. The caller runs init once to bind the views, then
 * setVehicleInfo and updateJob to store data, then refresh to push that data into the views;
 * refresh only reads the stored fields and does nothing while no job is set. Calling the driver
 * goes through a permission check and a phone-intent lookup. A driver avatar request is sent from
 * refresh, and its callback later shows or hides the photo view on its own.
 */
package com.cyridor.app.base.fragment.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.DriverEnlargeActivity;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.datatypes.RideFare;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.util.TimeFormatter;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Holds view references and the latest job and vehicle data for one pane; it does no work until
 * init has bound the views.
 */
public class ActiveJobPane {
    /**
     * Request code passed to EasyPermissions so that a granted phone permission re-runs the method
     * annotated with the same code.
     */
    private static final int RC_PHONE_PERM = 33;

    /**
     * Needed as the host when asking for the phone permission.
     */
    Fragment fragment;

    /**
     * Vehicle and company data set by setVehicleInfo; refresh uses them for the company name and
     * vehicle and driver details, and shows no vehicle details while the vehicle is null.
     */
    VehicleInfo mVehicleInfo = null;
    VehicleInfoMap.CompanyInfo mCompanyInfo = null;
    ClientJob mJob;
    CyriDorAppBase mApp;
    Context mParentContext;
    View mParentView;


    /**
     * Tags of the current job, stored by updateJob; refresh reads it without a null check, so
     * updateJob must run before refresh.
     */
    JSONObject mJobTags = null;

    View mVehicleSeparator;
    View mRouteSeperator;
    TextMaterial mFromIcon;
    TextMaterial mRouteIcon;
    TextMaterial mToIcon;
    TextMaterial mCallDriverButton;

    TextView mStateText;
    TextView mFromText;
    TextView mToText;
    TextView mVehicleCallsignText;
    TextView mVehicleIdText;
    TextView mVehicleCompanyText;
    TextView mVehicleTypeTextView;
    TextView mPassengerCountTextView;
    TextView mBagsCountTextView;
    TextView mBookedTimeTextView;
    TextView mBookedDateTextView;
    TextView mDurationPriceTextView;
    TextView mDistanceTextView;
    TextView mDriverText;

    LinearLayout mPaneActiveRideToLinearLayout;
    FrameLayout mSetDestinationFrameLayout;

    TextView mPhoneNumberText;

    LinearLayout mDriverFullView;
    ImageView mDriverImageView;
    View mDriverSeparator;

    LinearLayout mFullPriceLinearLayout;
    LinearLayout mPriceLinearLayout;
    TextView mPriceTitleTextView;
    TextView mPriceTextView;
    LinearLayout mEstimatedPriceLinearLayout;
    TextView mEstimatedPriceTitleTextView;
    TextView mEstimatedPriceTextView;
    LinearLayout mDistanceLinearLayout;
    LinearLayout mDurationLinearLayout;

    /**
     * Looks up every pane view by id inside the given root view, so the layout must contain all
     * these ids; must run before refresh or tryCallDriver, which use the stored context, fragment
     * and views.
     */
    public void init(Context context, View view, Fragment fragment, final CyriDorAppBase app) {
        mApp = app;
        mParentContext = context;
        mParentView = view;
        this.fragment = fragment;
        this.mApp = app;
        this.mParentContext = context;
        this.mParentView = view;

        mStateText = (TextView) mParentView.findViewById(R.id.pane_aride_state_txt);
        mFromText = (TextView) mParentView.findViewById(R.id.pane_aride_from_txt);
        mToText = (TextView) mParentView.findViewById(R.id.pane_aride_to_txt);
        mRouteSeperator = mParentView.findViewById(R.id.fragment_track_ride_pane_route_separator);
        mFromIcon = (TextMaterial) mParentView.findViewById(R.id.fragment_track_ride_pane_pickup_icon);
        mRouteIcon = (TextMaterial) mParentView.findViewById(R.id.fragment_track_ride_pane_ride_icon);
        mToIcon = (TextMaterial) mParentView.findViewById(R.id.fragment_track_ride_pane_destination_icon);
        mVehicleCallsignText = (TextView) mParentView.findViewById(R.id.vinfo_callsign_tv);
        mVehicleIdText = (TextView) mParentView.findViewById(R.id.vinfo_vehicleid_tv);
        mVehicleCompanyText = (TextView) mParentView.findViewById(R.id.vinfo_company_tv);
        mVehicleSeparator = mParentView.findViewById(R.id.fragment_track_ride_pane_vehicle_separator);
        mVehicleTypeTextView = (TextView) mParentView.findViewById(R.id.fragment_track_ride_pane_vehicle);
        mPassengerCountTextView = (TextView) mParentView.findViewById(R.id.fragment_track_ride_pane_passengers);
        mBagsCountTextView = (TextView) mParentView.findViewById(R.id.fragment_track_ride_pane_bags);

        mDriverText = (TextView) mParentView.findViewById(R.id.pane_activeride_driver_text);
        mPaneActiveRideToLinearLayout = (LinearLayout) mParentView.findViewById(R.id.pane_activeride_to_layout);
        mSetDestinationFrameLayout = (FrameLayout) mParentView.findViewById(R.id.setDestinationFrameLayout);

        mPhoneNumberText = (TextView) mParentView.findViewById(R.id.pane_activeride_driver_phone_number);
        mCallDriverButton = (TextMaterial) mParentView.findViewById(R.id.pane_activeride_call_driver_button);

        mDriverFullView = (LinearLayout) mParentView.findViewById(R.id.vinfo_driver_image_full);
        mDriverImageView = (ImageView) mParentView.findViewById(R.id.vinfo_driver_image);
        mDriverSeparator = mParentView.findViewById(R.id.fragment_track_ride_pane_driver_separator);

        mFullPriceLinearLayout = (LinearLayout) mParentView.findViewById(R.id.fragment_track_ride_pane_price);
        mEstimatedPriceLinearLayout = (LinearLayout) mParentView.findViewById(R.id.estimatedPriceLinearLayout);
        mEstimatedPriceTextView = (TextView) mParentView.findViewById(R.id.estimatedPriceTextView);
        mPriceLinearLayout = (LinearLayout) mParentView.findViewById(R.id.priceLinearLayout);
        mPriceTextView = (TextView) mParentView.findViewById(R.id.priceTextView);

        mBookedTimeTextView = (TextView) mParentView.findViewById(R.id.fragment_track_ride_pane_time);
        mBookedDateTextView = (TextView) mParentView.findViewById(R.id.fragment_track_ride_pane_date);
        mDurationLinearLayout = (LinearLayout) mParentView.findViewById(R.id.durationLinearLayout);
        mDurationPriceTextView = (TextView) mParentView.findViewById(R.id.durationTextView);
        mDistanceLinearLayout = (LinearLayout) mParentView.findViewById(R.id.distanceLinearLayout);
        mDistanceTextView = (TextView) mParentView.findViewById(R.id.distanceTextView);
    }

    /**
     * Rebuilds the whole pane from mJob, mJobTags, mVehicleInfo and mCompanyInfo, setting each
     * section's text and visibility from scratch on every call, so it can be run repeatedly as the
     * job changes.
     */
    public void refresh() {
        if (mJob != null) {
            // The chosen string resource doubles as the job state for the rest of the method:
            // closed, on-board, canceled and inactive are recognised by comparing against it.
            int resId = TextResUtils.getExtendedJobStateToResId(mJob.mState);
            mStateText.setText(resId);
            mFromText.setText(mJob.mRoute.mFromText);
            mToText.setText(mJob.mRoute.mToText);

            RideFare fare = null;
            // The fare comes as JSON in the job extras and is parsed into a RideFare; if parsing
            // fails the warning is logged and the fare stays null, which hides the price block
            // below.
            try {
                if (mJob.getExtra().getJsonFare() != null) {
                    fare = CommonJSONMapper.get().readValue(mJob.getExtra().getJsonFare().toString(), RideFare.class);
                }
            } catch (IOException e) {
                Log.w(ActiveJobPane.class.getName(), "Failed to get ride fare for job with ID " + mJob.mId);
            }

            // Both price rows start hidden so that only the one matching the fare type is shown.
            mPriceLinearLayout.setVisibility(View.GONE);
            mEstimatedPriceLinearLayout.setVisibility(View.GONE);
            if (fare != null) {
                mFullPriceLinearLayout.setVisibility(View.VISIBLE);
                // fare type 0 is an estimate
                boolean isEstimate = (fare.mType == 0);
                // The tilde marks an estimate; for example type 0, currency EUR, price 12.5 gives
                // "~ EUR 12.50", while a fixed fare gives the same text with an empty first part,
                // so it starts with a space.
                String price = String.format("%s %s %.2f", isEstimate ? "~" : "", fare.mCurrency, fare.mPrice);

                if (isEstimate) {
                    mEstimatedPriceLinearLayout.setVisibility(View.VISIBLE);
                    mEstimatedPriceTextView.setText(price);
                } else {
                    mPriceLinearLayout.setVisibility(View.VISIBLE);
                    mPriceTextView.setText(price);
                }
            } else {
                mFullPriceLinearLayout.setVisibility(View.GONE);
            }
            // A positive paid amount overrides whatever fare was shown: both rows are hidden and
            // the paid amount goes into the fixed-price row, with the fare currency if a fare was
            // parsed, e.g. 15 becomes "EUR 15.00", or " 15.00" with no fare.
            if (mJob.mAccount.mPricePaid > 0.0f) {
                mPriceLinearLayout.setVisibility(View.GONE);
                mEstimatedPriceLinearLayout.setVisibility(View.GONE);

                String currency = "";
                if (fare != null)
                    currency = fare.mCurrency;

                String price = String.format("%s %.2f", currency, mJob.mAccount.mPricePaid);
                mFullPriceLinearLayout.setVisibility(View.VISIBLE);
                mPriceLinearLayout.setVisibility(View.VISIBLE);
                mPriceTextView.setText(price);
            }

            // A zero scheduled time means an immediate booking, shown as "as soon as possible"
            // with an empty date; otherwise the time is formatted with the time-zone offset stored
            // for this job by the jobs tracker, or 0 if the tracker has no entry.
            if (mJob.mScheduledWhen != 0) {
                int tzOffset = 0;
                MyJobsTracker.StampedJob sjob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJob.mId);
                if (sjob != null)
                    tzOffset = sjob.mTimeZoneOffset;
                mBookedTimeTextView.setText(TimeFormatter.jobWhenStringTime(mJob.mScheduledWhen, tzOffset));
                mBookedDateTextView.setText(TimeFormatter.jobWhenStringDate(mJob.mScheduledWhen, tzOffset));
            } else {
                mBookedTimeTextView.setText(mParentContext.getResources().getString(R.string.As_soon_as_possible));
                mBookedDateTextView.setText("");
            }

            // hide distance and duration until valid
            mDistanceLinearLayout.setVisibility(View.GONE);
            mDurationLinearLayout.setVisibility(View.GONE);

            // Distance and duration are only filled for closed jobs, and each only when its data
            // is positive.
            if (resId == R.string.job_status_closed) {
                if (mJob.mRoute != null && mJob.mRoute.mDistance > 0.0f) {
                    mDistanceLinearLayout.setVisibility(View.VISIBLE);
                    mDistanceTextView.setText(DistanceFormatter.distanceToString(mJob.mRoute.mDistance));
                }
                if (mJob.mStateTimes != null && mJob.mStateTimes.mTimeDropOff > 0 && mJob.mStateTimes.mTimePickedUp > 0) {
                    // Duration is drop-off minus pick-up, divided by 1000 and cut to an int before
                    // formatting; for example 1,890,500 gives 1890, and a zero or negative
                    // difference leaves the row hidden.
                    long diffTime = mJob.mStateTimes.mTimeDropOff - mJob.mStateTimes.mTimePickedUp;

                    if (diffTime > 0) {
                        mDurationLinearLayout.setVisibility(View.VISIBLE);
                        mDurationPriceTextView.setText(TimeFormatter.digitalDurationToString((int) (diffTime / 1000)));
                    }
                }
            }

            // Counts are set only when the tags object has entries; optInt gives 0 for a missing
            // key, and a radix of 0 is outside Java's allowed range, so Integer.toString falls
            // back to base 10.
            if (mJob.getExtra().getJsonTags().length() != 0) {
                mPassengerCountTextView.setText(Integer.toString(mJob.getExtra().getJsonTags().optInt("passengers"), 0));
                mBagsCountTextView.setText(Integer.toString(mJob.getExtra().getJsonTags().optInt("bags"), 0));
            }

            // Hide separator under duration and distance if there is none
            if (mDistanceLinearLayout.getVisibility() == View.GONE && mDurationLinearLayout.getVisibility() == View.GONE) {
                // Checks the final state of both rows set above, so this must stay after the
                // distance and duration logic.
                mParentView.findViewById(R.id.fragment_track_ride_pane_duration_separator).setVisibility(View.GONE);
            } else {
                mParentView.findViewById(R.id.fragment_track_ride_pane_duration_separator).setVisibility(View.VISIBLE);
            }

            // The set-destination button appears only when the job has no destination text, and is
            // hidden again below for on-board and canceled states and when the settings disallow
            // setting a destination.
            mSetDestinationFrameLayout.setVisibility(View.GONE);
            if (mJob.mRoute.mToText == null || mJob.mRoute.mToText.isEmpty()) { // got no destination;
                mRouteSeperator.setVisibility(View.GONE);
                mRouteIcon.setVisibility(View.GONE);
                mToIcon.setVisibility(View.GONE);
                mPaneActiveRideToLinearLayout.setVisibility(View.GONE);
                mSetDestinationFrameLayout.setVisibility(View.VISIBLE);
            } else {
                mRouteSeperator.setVisibility(View.VISIBLE);
                mRouteIcon.setVisibility(View.VISIBLE);
                mToIcon.setVisibility(View.VISIBLE);
                mPaneActiveRideToLinearLayout.setVisibility(View.VISIBLE);
                mSetDestinationFrameLayout.setVisibility(View.GONE);
            }

            if (resId == R.string.job_state_pob) {
                mSetDestinationFrameLayout.setVisibility(View.GONE);
            }
            if (resId == R.string.job_status_canceled) {
                mSetDestinationFrameLayout.setVisibility(View.GONE);
            }

            if (CyriDorAppSettings.canSetDestination == false) {
                mSetDestinationFrameLayout.setVisibility(View.GONE);
            }

            // A null company name skips all vehicle and driver sections and hides them in the else
            // branch at the end.
            String companyName = VehicleInfoMap.getCompanyName(mVehicleInfo, mJobTags.optString("pname"), mCompanyInfo);

            if (companyName != null) {
                mParentView.findViewById(R.id.pane_aride_job_vehicle_layout).setVisibility(View.VISIBLE);
                mVehicleCompanyText.setText(companyName);

                boolean canceled = false;
                // The existing comment marks bit 0x20 of the status as canceled; a canceled job
                // never shows vehicle details, even with vehicle data present.
                if ((mJob.mState.mStatus & 0x20) != 0) {
                    // canceled
                    canceled = true;
                }

                boolean showVehicleDetails = mVehicleInfo != null && !canceled;
                if (showVehicleDetails) {
                    mVehicleCallsignText.setText(mVehicleInfo.mCallsign);
                    String vehicleNumber = "";
                    // The vehicle number is shown only for jobs with a nonzero company id, e.g.
                    // number 42 becomes "#42"; otherwise the field is cleared.
                    if (mJob.mCompanyId != 0)
                        vehicleNumber = "#" + Integer.toString(mVehicleInfo.mNum);
                    mVehicleIdText.setText(vehicleNumber);
                }

                boolean hasDriver = false;
                if (showVehicleDetails && mVehicleInfo.mDriver != null) {
                    hasDriver = true;
                    // The settings flag chooses between the driver's full and short name.
                    mDriverText.setText(CyriDorAppSettings.driverFullLastName ? mVehicleInfo.mDriver.getFullDriverName() : mVehicleInfo.mDriver.getShortDriverName());

                    String phoneNumber = mVehicleInfo.mDriver.mPhoneNumber;
                    // With no phone number both the number and the call button are hidden; with
                    // one, the call button is shown only if some installed app can handle a call
                    // intent for it.
                    if (phoneNumber == null || phoneNumber.isEmpty()) {
                        mPhoneNumberText.setVisibility(View.GONE);
                        mCallDriverButton.setVisibility(View.GONE);
                    } else {
                        mPhoneNumberText.setText(mVehicleInfo.mDriver.mPhoneNumber);
                        mPhoneNumberText.setVisibility(View.VISIBLE);

                        if (isPhoneAvailable(mVehicleInfo.mDriver.mPhoneNumber)) {
                            mCallDriverButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tryCallDriver();
                                }
                            });
                            mCallDriverButton.setVisibility(View.VISIBLE);
                        } else {
                            mCallDriverButton.setVisibility(View.GONE);
                        }
                    }

                    // The avatar is requested asynchronously; mDriverResponseHandler shows or
                    // hides the photo when the reply arrives, after refresh has already returned.
                    if (CyriDorAppSettings.driverPicturesEnabled) {
                        mApp.getBookerManager().getDriverAvatar((int) mVehicleInfo.mDriver.mId, mDriverResponseHandler);
                    }
                }

                // These visibilities are set first from showVehicleDetails, but the block that
                // follows sets the vehicle layout and vehicle separator again, so those two end up
                // decided by the later condition.
                mParentView.findViewById(R.id.vehicleTextView).setVisibility(showVehicleDetails ? View.VISIBLE : View.GONE);
                mParentView.findViewById(R.id.pane_aride_job_vehicle_layout).setVisibility(showVehicleDetails ? View.VISIBLE : View.GONE);
                mVehicleCallsignText.setVisibility(showVehicleDetails ? View.VISIBLE : View.GONE);
                mVehicleIdText.setVisibility(showVehicleDetails ? View.VISIBLE : View.GONE);
                mParentView.findViewById(R.id.fragment_track_ride_pane_vehicle_separator).setVisibility(showVehicleDetails ? View.VISIBLE : View.GONE);

                // Inactive is recognised only by its state string; every other state counts as
                // active here.
                boolean isActive = resId != R.string.job_state_inactive;

                ((ProgressBar) mParentView.findViewById(R.id.pane_aride_job_finding_driver_layout_progress)).getIndeterminateDrawable().setColorFilter(0x44444444, PorterDuff.Mode.MULTIPLY);

                // All job sections are hidden first so that exactly one of two layouts results:
                // the job details or the finding-driver progress.
                View statusLayout = mParentView.findViewById(R.id.pane_aride_job_status_layout);
                statusLayout.setVisibility(View.VISIBLE);
                mParentView.findViewById(R.id.fragment_track_ride_pane_vehicle_separator).setVisibility(View.GONE);
                mParentView.findViewById(R.id.pane_aride_job_vehicle_layout).setVisibility(View.GONE);
                mParentView.findViewById(R.id.pane_aride_job_duration_distance_layout).setVisibility(View.GONE);
                mParentView.findViewById(R.id.pane_aride_job_driver_layout).setVisibility(View.GONE);
                mParentView.findViewById(R.id.fragment_track_ride_pane_driver_separator).setVisibility(View.GONE);
                View findingDriverLayout = mParentView.findViewById(R.id.pane_aride_job_finding_driver_layout);
                findingDriverLayout.setVisibility(View.GONE);

                // an inactive, immediate job without assignment is still looking for a driver
                if (isActive || mJob.mScheduledWhen != 0 || (mJob.mState.mStatus & (0x10 | 0x20)) != 0) {
                    mParentView.findViewById(R.id.fragment_track_ride_pane_vehicle_separator).setVisibility(View.VISIBLE);
                    mParentView.findViewById(R.id.pane_aride_job_vehicle_layout).setVisibility(View.VISIBLE);
                    mParentView.findViewById(R.id.pane_aride_job_duration_distance_layout).setVisibility(View.VISIBLE);
                    mParentView.findViewById(R.id.fragment_track_ride_pane_driver_separator).setVisibility(hasDriver ? View.VISIBLE : View.GONE);
                    mParentView.findViewById(R.id.pane_aride_job_driver_layout).setVisibility(hasDriver ? View.VISIBLE : View.GONE);
                } else {
                    mParentView.findViewById(R.id.pane_aride_job_finding_driver_layout).setVisibility(View.VISIBLE);
                }
            } else {
                // if vehicle/company name is undefined, vehicle details are not shown
                mParentView.findViewById(R.id.pane_aride_job_vehicle_layout).setVisibility(View.GONE);
                mParentView.findViewById(R.id.pane_aride_job_driver_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the call when the phone permission is held; otherwise asks for it through the fragment,
     * and EasyPermissions runs this method again once the request with RC_PHONE_PERM is granted.
     * It reads the driver's number at that moment, so mVehicleInfo and its driver must still be
     * set.
     */
    @AfterPermissionGranted(RC_PHONE_PERM)
    @SuppressLint("MissingPermission")
    public void tryCallDriver() {
        String[] perms = {Manifest.permission.CALL_PHONE};

        if (EasyPermissions.hasPermissions(mParentContext, perms)) {
            callDriver(mVehicleInfo.mDriver.mPhoneNumber);
        } else {
            EasyPermissions.requestPermissions(
                    fragment,
                    "Needs phone access",
                    RC_PHONE_PERM,
                    perms);
        }
    }

    /**
     * Any exception from starting the call activity is printed and otherwise ignored, so a failed
     * call leaves the pane as it was.
     */
    private void callDriver(String phoneNumber) {
        Intent intent = getCallIntent(phoneNumber);

        try {
            mParentContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private Intent getCallIntent(String phoneNumber) {
        String url = "tel:" + phoneNumber;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Asks the package manager for activities that can take the call intent as a default action;
     * an empty list means no call button.
     */
    private boolean isPhoneAvailable(String phoneNumber) {
        Intent intent = getCallIntent(phoneNumber);

        List<ResolveInfo> l = mParentContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !l.isEmpty();
    }

    /**
     * Only stores the data; the pane changes on the next refresh.
     */
    public void setVehicleInfo(VehicleInfo vehicleInfo, VehicleInfoMap.CompanyInfo companyInfo) {
        mVehicleInfo = vehicleInfo;
        mCompanyInfo = companyInfo;
    }

    /**
     * Stores the job and caches its tags; the job must have extras, since getJsonTags is read here
     * and the view changes only on the next refresh.
     */
    public void updateJob(ClientJob job) {
        mJob = job;
        mJobTags = job.getExtra().getJsonTags();
    }

    /**
     * Receives replies to the avatar request made in refresh; only the avatar success case changes
     * the view, while the driver-info and failure callbacks do nothing.
     */
    private BookerManager.DriverResponseHandler mDriverResponseHandler = new BookerManager.DriverResponseHandler() {
        @Override
        public void onGetDriverSuccess(PubDriverInfo info) {

        }

        @Override
        public void onGetDriverAvatarSuccess(final String avatar) {
            if (avatar != null && avatar.length() > 0) {
                // The avatar value is appended to the base URL from the settings to build the
                // address loaded into the driver image view.
                String avatarURL = CyriDorAppSettings.driverAvatarBaseURL + avatar;

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(avatarURL, mDriverImageView, mApp.getInterfaceManager().getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On a failed load the photo block is hidden and its click handler
                        // removed, so a stale handler cannot open a missing image.
                        mDriverFullView.setOnClickListener(null);
                        mDriverFullView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // On success the photo block is shown and a tap opens the enlarge screen,
                        // passing the raw avatar value, not the full URL, under the "avatar" key.
                        mDriverFullView.setVisibility(View.VISIBLE);

                        mDriverFullView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mParentContext, DriverEnlargeActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("avatar", avatar);
                                intent.putExtras(bundle);

                                mParentContext.startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // An empty or null avatar only removes the click handler; the photo block's
                // visibility is left as it was.
                mDriverFullView.setOnClickListener(null);
            }
        }

        @Override
        public void onGetDriverFail(int statusCode) {
        }

        @Override
        public void onGetDriverAvatarFail(int statusCode) {
        }
    };
}
