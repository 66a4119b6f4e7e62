/*
 * Lets the user turn ride sharing on or off for the current booking. When it is on, the user can
 * pick a women-only option, a verification option, an earliest pickup time, a latest arrival time
 * and a maximum number of companions. onCreateView inflates the layout and calls initialize, which
 * binds the views and runs setupView to derive the three slider ranges and starting values from
 * the booking manager's pickup time, route duration, seats and any stored SharedRideExtras.
 * initialize then sets the radio buttons and checkers from those same extras. Slider listeners
 * keep mEarliestPickup, mLatestArrival and mMaxCompanions current, the OK button either writes
 * them back through setShareDetails or clears the extras, and closing leaves the booking
 * unchanged.
 */
package com.cyridor.app.base.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.widget.ToggleCheckerButton;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.SharedRideExtras;
import com.cyridor.util.TimeFormatter;

public class BookingFlowExtraShareDialogFragment extends BookingDialogFragment {
    private CyriDorAppBase mApp;

    /**
     * Created on the thread that runs initialize and used only to post the delayed checker
     * toggles.
     */
    private Handler mHandler;

    private RadioGroup mRideshareRadioGroup;
    private RadioButton mEnabledRadioButton;
    private RadioButton mDisabledRadioButton;

    private ToggleCheckerButton mWomenCheckBox;
    private ToggleCheckerButton mVerifyCheckBox;

    private TextView earliestNumberTextView;
    private SeekBar earliestSeekBar;

    private TextView latestNumberTextView;
    private SeekBar latestSeekBar;

    private TextView maxNumberTextView;
    private SeekBar maxSeekBar;

    private FrameLayout mRideshareFrameLayout;

    private Button mOkButton;
    private Button mCloseButton;

    public ProviderManager.ProviderListItem mProviderItem;

    /**
     * Values chosen in the dialog: mMaxCompanions is a companion count and the other three are
     * epoch milliseconds, compared against System.currentTimeMillis. setupView sets them, the
     * slider listeners update them, and setShareDetails copies them into the stored extras.
     */
    private int mMaxCompanions;
    private long mLatestArrival;
    private long mEarliestPickup;
    private long mPickupTime;

    public BookingFlowExtraShareDialogFragment() {
    }

    public static BookingFlowExtraShareDialogFragment newInstance() {
        return new BookingFlowExtraShareDialogFragment();
    }

    /**
     * Binds every view first, then calls setupView, which needs the sliders, labels and buttons
     * found here. Only after that does it restore the radio and checker states from the stored
     * extras.
     */
    public void initialize(Bundle savedInstanceState, View view) {
        mApp = (CyriDorAppBase) getActivity().getApplication();

        mHandler = new Handler();

        mRideshareFrameLayout = view.findViewById(R.id.dialog_booking_rideshare_settings_layout);

        mRideshareRadioGroup = view.findViewById(R.id.dialog_booking_rideshare_radiogroup);
        mDisabledRadioButton = view.findViewById(R.id.dialog_booking_rideshare_disabled);
        mEnabledRadioButton = view.findViewById(R.id.dialog_booking_rideshare_enabled);

        // Shows the settings panel only while the enabled button is checked. The listener also
        // fires for the programmatic toggle further down, so the panel follows the restored
        // choice.
        mRideshareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.dialog_booking_rideshare_disabled) {
                    mRideshareFrameLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.dialog_booking_rideshare_enabled) {
                    mRideshareFrameLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mWomenCheckBox = view.findViewById(R.id.dialog_booking_rideshare_women_checker);
        mWomenCheckBox.setGravity(Gravity.CENTER);
        // Both checkers start off without animation, and each click flips the current state.
        mWomenCheckBox.toggleOffInstant();
        mWomenCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWomenCheckBox.isChecked()) {
                    mWomenCheckBox.toggleOff();
                } else {
                    mWomenCheckBox.toggleOn();
                }
            }
        });

        mVerifyCheckBox = view.findViewById(R.id.dialog_booking_rideshare_require_verification);
        mVerifyCheckBox.setGravity(Gravity.CENTER);
        mVerifyCheckBox.toggleOffInstant();
        mVerifyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVerifyCheckBox.isChecked()) {
                    mVerifyCheckBox.toggleOff();
                } else {
                    mVerifyCheckBox.toggleOn();
                }
            }
        });

        earliestNumberTextView = view.findViewById(R.id.sharePrefEarliestNumberTextView);
        earliestSeekBar = view.findViewById(R.id.sharePrefEarliestSeekBar);

        latestNumberTextView = view.findViewById(R.id.sharePrefLatestNumberTextView);
        latestSeekBar = view.findViewById(R.id.sharePrefLatestSeekBar);

        maxNumberTextView = view.findViewById(R.id.sharePrefMaxNumberTextView);
        maxSeekBar = view.findViewById(R.id.sharePrefMaxSeekBar);

        mOkButton = view.findViewById(R.id.dialog_booking_rideshare_ok_button);
        mCloseButton = view.findViewById(R.id.dialog_booking_rideshare_close_button);

        // Must come after all the findViewById calls above, because it configures the sliders,
        // labels and buttons.
        setupView();

        // Null extras mean sharing is off, so the disabled button is checked. Otherwise the
        // enabled button is checked and the two options are restored.
        SharedRideExtras rideExtras = mApp.getBookingManager().getSharedRideExtras();
        if (rideExtras == null) {
            mRideshareFrameLayout.setVisibility(View.GONE);
            mDisabledRadioButton.toggle();
            mDisabledRadioButton.clearAnimation();
            mEnabledRadioButton.clearAnimation();
        } else {
            mRideshareFrameLayout.setVisibility(View.VISIBLE);
            mEnabledRadioButton.toggle();
            mDisabledRadioButton.clearAnimation();
            mEnabledRadioButton.clearAnimation();
            if (rideExtras.mOnlyWomen.equals("female")) {
                // The checker turns on 100 ms later through mHandler, so the change happens after
                // initialize and onCreateView have returned instead of straight after the instant
                // off-toggle above.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mWomenCheckBox.toggleOn();
                    }
                }, 100);
            }
            if (rideExtras.mVeriyCompanions) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mVerifyCheckBox.toggleOn();
                    }
                }, 100);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view. The activity's toolbar is kept in the inherited
        // mCustomToolbar before initialize binds everything.
        View view = inflater.inflate(R.layout.dialog_booking_rideshare, null);

        mCustomToolbar = getActivity().findViewById(R.id.toolbar);

        initialize(savedInstanceState, view);

        return view;
    }

    /**
     * Replaces the stored extras with a new object built from the current choices, with sharing
     * marked on. The women-only flag is stored as "female" or as an empty string; initialize tests
     * for the "female" value. The method then writes mPickupTime into the booking's when calendar
     * and passes that same calendar to setWhen.
     */
    public void setShareDetails() {
        SharedRideExtras extras = new SharedRideExtras();
        extras.mIsSharedRide = true;
        extras.mOnlyWomen = mWomenCheckBox.isChecked() ? "female" : "";
        extras.mVeriyCompanions = mVerifyCheckBox.isChecked();
        extras.mMaxCompanions = mMaxCompanions;
        extras.mLatestArrival = mLatestArrival;
        extras.mEarliestPickup = mEarliestPickup;

        mApp.getBookingManager().setSharedRideExtras(extras);

        mApp.getBookingManager().getWhen().setTimeInMillis(mPickupTime);
        mApp.getBookingManager().setWhen(mApp.getBookingManager().getWhen());
    }

    /**
     * Reads the pickup time from the booking's when calendar and derives each slider's range and
     * starting position, preferring nonzero stored values over defaults. Each displayed value is
     * recomputed from the slider's clamped progress, so a stored value outside the range snaps to
     * the nearest end of the bar.
     */
    public void setupView() {

        // aTime equals mPickupTime here and is only used for the earliest label while the user
        // drags.
        long aTime = mApp.getBookingManager().getWhen().getTimeInMillis();
        mPickupTime = mApp.getBookingManager().getWhen().getTimeInMillis();
        mEarliestPickup = mPickupTime;

        // A stored nonzero earliest pickup replaces the default, which is the pickup time itself.
        if (mApp.getBookingManager().getSharedRideExtras() != null) {
            if (mApp.getBookingManager().getSharedRideExtras().mEarliestPickup != 0) {
                mEarliestPickup = mApp.getBookingManager().getSharedRideExtras().mEarliestPickup;
            }
        }

        int aShiftMinute;
        int aMaxMinute;
        // Earliest-pickup range. If pickup is more than an hour away, the bar spans 60 minutes and
        // by default starts at its middle. Between 15 and 60 minutes away, it spans the minutes
        // left and by default starts at its end. Within 15 minutes the bar is hidden.
        if (System.currentTimeMillis() + 60 * 60 * 1000 > mPickupTime) {
            if ((System.currentTimeMillis() + 15 * 60 * 1000 < mPickupTime)) {
                // The cast applies to the millisecond difference before dividing, which gives the
                // whole minutes left. Example: a pickup 40.5 minutes away gives 2,430,000 ms, and
                // the max becomes 40.
                aMaxMinute = (int) (mPickupTime - System.currentTimeMillis()) / 60 / 1000;
                earliestSeekBar.setVisibility(View.VISIBLE);
            } else {
                // A max of 1 with a default progress of 1 makes the earliest pickup equal the
                // pickup time.
                aMaxMinute = 1;
                earliestSeekBar.setVisibility(View.GONE);
            }
            aShiftMinute = 0;
        } else {
            aShiftMinute = 30;
            aMaxMinute = 60;
        }

        // Default progress is 30 of 60 for a distant pickup, the full max in the 15 to 60 minute
        // case, and 1 of 1 when the bar is hidden.
        int aEarliestProgress = aMaxMinute - aShiftMinute;
        if (earliestSeekBar.getVisibility() != View.GONE && mApp.getBookingManager().getSharedRideExtras() != null && mApp.getBookingManager().getSharedRideExtras().mEarliestPickup != 0) {
            // Progress is the max minus the minutes the stored earliest pickup lies before pickup.
            // With max 60 and a stored time 20 minutes early this gives 40. A stored time more
            // than 60 minutes early gives a negative value, which setProgress clamps to 0.
            aEarliestProgress = aMaxMinute - (int) ((mPickupTime - mEarliestPickup) / 60 / 1000);
        }
        earliestSeekBar.setMax(aMaxMinute);
        earliestSeekBar.setProgress(aEarliestProgress);
        // Earliest pickup is pickup minus (max - progress) minutes; with max 60 and progress 30 it
        // is 30 minutes before pickup. Reading getProgress instead of aEarliestProgress uses the
        // clamped value.
        mEarliestPickup = mPickupTime + Math.round(earliestSeekBar.getProgress()) * 1000 * 60 - aMaxMinute * 1000 * 60;
        earliestNumberTextView.setText(TimeFormatter.jobWhenStringTime(mEarliestPickup));

        // Final copy of the range so the listener below can use it.
        final int pickupLength = aMaxMinute;

        earliestSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressval, boolean fromUser) {
                // Only user drags recompute. The setProgress calls in this method report fromUser
                // as false and leave the fields as set above.
                if (!fromUser) return;
                mEarliestPickup = mPickupTime + Math.round(progressval) * 1000 * 60 - pickupLength * 1000 * 60;

                earliestNumberTextView.setText(TimeFormatter.jobWhenStringTime(aTime + Math.round(progressval) * 1000 * 60 - pickupLength * 1000 * 60));
            }
        });

        ClientJob anEsitmate = ClientJob.createDefault();
        anEsitmate.mRoute = mApp.getBookingManager().getRouteUpdater().getRoute();

        // Route duration converted to milliseconds. Added to the pickup time, it gives the
        // earliest possible arrival.
        final long timeDiff = anEsitmate.mRoute.mEstDuration * 1000;

        mLatestArrival = mPickupTime + timeDiff;
        // A stored nonzero arrival replaces the default of pickup plus trip time.
        if (mApp.getBookingManager().getSharedRideExtras() != null) {
            if (mApp.getBookingManager().getSharedRideExtras().mLatestArrival != 0) {
                mLatestArrival = mApp.getBookingManager().getSharedRideExtras().mLatestArrival;
            }
        }

        // The bar starts at the stored arrival, or else at its 30-minute default.
        int aLatestProgress = 30;
        if (mApp.getBookingManager().getSharedRideExtras() != null && mApp.getBookingManager().getSharedRideExtras().mLatestArrival != 0) {
            // Minutes past pickup plus trip time: a stored arrival 45 minutes past gives 45. A
            // stored arrival earlier than pickup plus trip goes negative and is clamped to 0 by
            // setProgress.
            aLatestProgress = (int) ((mLatestArrival - mPickupTime - timeDiff) / 60 / 1000);
        }
        latestSeekBar.setMax(60);
        latestSeekBar.setProgress(aLatestProgress);
        // Latest arrival is pickup plus trip duration plus 0 to 60 minutes, starting at 30 by default.
        // Example: a 1200 s trip gives pickup plus 50 minutes by default.
        mLatestArrival = mPickupTime + timeDiff + Math.round(latestSeekBar.getProgress()) * 1000 * 60;
        latestNumberTextView.setText(TimeFormatter.jobWhenStringTime(mLatestArrival));

        latestSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressval, boolean fromUser) {
                if (!fromUser) return;
                mLatestArrival = mPickupTime + timeDiff + Math.round(progressval) * 1000 * 60;

                latestNumberTextView.setText(TimeFormatter.jobWhenStringTime(mLatestArrival));
            }
        });

        maxNumberTextView.setText("" + 2);
        // Defaults to 2 companions unless the stored extras hold a positive value, capped by the bar.
        int newLimit = 2;
        // A stored positive count replaces the default of 2; zero or a negative value keeps 2.
        if (mApp.getBookingManager().getSharedRideExtras() != null) {
            if (mApp.getBookingManager().getSharedRideExtras().mMaxCompanions > 0) {
                maxNumberTextView.setText("" + mApp.getBookingManager().getSharedRideExtras().mMaxCompanions);
                newLimit = mApp.getBookingManager().getSharedRideExtras().mMaxCompanions;
            }
        }
        // The cap is the vehicle's seats minus the booked passengers. Example: 4 seats and 1
        // passenger allow up to 3, so a stored 5 is clamped to 3 and mMaxCompanions takes the
        // clamped value.
        maxSeekBar.setMax(mApp.getBookingManager().getVehicleType().seats - mApp.getBookingManager().getPassengers());
        maxSeekBar.setProgress(newLimit);
        mMaxCompanions = maxSeekBar.getProgress();
        maxNumberTextView.setText("" + mMaxCompanions);

        maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressval, boolean fromUser) {
                if (!fromUser) return;
                mMaxCompanions = Math.round(progressval);

                maxNumberTextView.setText(mMaxCompanions + "");
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // If sharing is enabled, the chosen extras and pickup time are stored. If it is
                // disabled, the extras are cleared to null, which initialize treats as sharing off
                // the next time.
                if (mEnabledRadioButton.isChecked()) {
                    setShareDetails();
                } else {
                    mApp.getBookingManager().setSharedRideExtras(null);
                }
                BookingFlowExtraShareDialogFragment.this.dismiss();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dismisses without writing to the booking manager, so any slider or checker
                // changes are dropped.
                BookingFlowExtraShareDialogFragment.this.dismiss();
            }
        });

    }

    /**
     * Returns null, so this dialog contributes no saved state.
     */
    public Bundle saveSavedInstance() {
        return null;
    }
}
