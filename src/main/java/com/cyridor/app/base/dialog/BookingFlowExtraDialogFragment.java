/*
 * Lets the user choose a vehicle type and passenger, bag and wheelchair counts for a booking. It
 * edits a TempRideDetails copy seeded from the booking manager and writes that copy back only when
 * OK is pressed. initialize wires up the seek bars, the vehicle-type list and the buttons. Every
 * user change updates the copy and then calls refresh, which clamps the passenger count, colours
 * any count that exceeds the chosen type's capacity, and enables or disables OK. canContinue is a
 * separate check that reports the first problem it finds in a reused toast. saveSavedInstance and
 * initialize pass bag and passenger counts through a Bundle under "bagAmount" and
 * "passengerAmount".
 */
package com.cyridor.app.base.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.adapter.DynamicLinearLayoutManager;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.adapter.VehicleTypesRecyclerAdapter;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.ProviderManager;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class BookingFlowExtraDialogFragment extends BookingDialogFragment {

    private CyriDorAppBase mApp;

    private Handler mHandler;
    private Button mOkButton;
    private CardView   vehicleInfoLayout;
    private TextView bagAmountTextView;
    private TextView wheelchairAmountTextView;
    private SeekBar  passengerAmountSeekBar;
    private RecyclerView    vehicleTypeRecyclerView;
    private LinearLayout passengersBagsLinearLayout;
    private TextView passengerAmountTextView;
    private SeekBar  bagAmountSeekBar;
    private SeekBar  wheelchairAmountSeekBar;
    private Button mCloseButton;

    private FrameLayout vehicleTypeListFrameLayout;

    private VehicleTypesRecyclerAdapter     vehicleTypeListAdapter;
    private DynamicLinearLayoutManager mLinearLayoutManager;

    /**
     * Working copy of the selections. The same object is handed to the vehicle-type adapter, so
     * both see every change made here.
     */
    private TempRideDetails mTempRideDetails;

    public static BookingFlowExtraDialogFragment newInstance() {
        return new BookingFlowExtraDialogFragment();
    }

    /**
     * Created once and then reused. Each failed check replaces its text and shows it again instead
     * of creating another toast.
     */
    Toast errorToast = null;

    /**
     * Returns false at the first failing check, in this order: no type selected or capacities
     * still loading, passengers over seats, bags over luggage, then the provider combination
     * check. Wheelchairs are not checked here, unlike in refresh.
     */
    public boolean canContinue() {
        if(errorToast == null){
            errorToast = Toast.makeText(mApp, getResources().getString(R.string.Unknown), Toast.LENGTH_LONG);
        }

        // While capacities are still loading, this reports the same "no vehicle selected" message
        // even if a type is chosen.
        if(mTempRideDetails.mVehicleType==null || mApp.getProviderManager().getProviderCapacities().isLoading()){
            errorToast.setText(getResources().getString(R.string.vehicle_type_error_no_vehicle_selected));
            errorToast.show();
            return false;
        } else {
            ProviderManager.ProviderCapacities.ProviderCapSummary vehicleType = mTempRideDetails.mVehicleType;
            if(mTempRideDetails.mPassengers>vehicleType.seats){
                errorToast.setText(getResources().getString(R.string.vehicle_type_error_invalid_passenger_amount));
                errorToast.show();
                return false;
            }
            if(mTempRideDetails.mBags>vehicleType.luggage){
                errorToast.setText(getResources().getString(R.string.vehicle_type_error_invalid_bag_amount));
                errorToast.show();
                return false;
            }

            // The combination check runs only when allProviderCaps is non-empty. For example, 3
            // passengers and 2 bags on a 4-seat, 3-luggage type pass the earlier checks but can
            // still be rejected here.
            if(vehicleType != null && mApp.getProviderManager().getProviderCapacities().allProviderCaps.size() > 0 ) {
                ProviderManager.ProviderCapacities providerCapacities = mApp.getProviderManager().getProviderCapacities();
                if(!providerCapacities.hasValidVehicleType(mTempRideDetails.mVehicleType.type, mTempRideDetails.mPassengers, mTempRideDetails.mBags)) {
                    errorToast.setText(getResources().getString(R.string.vehicle_type_error_invalid_bag_amount_for_passengers));
                    errorToast.show();
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * Mutable holder for the in-progress selection. Its fields are public and the instance is
     * given to the vehicle-type adapter.
     */
    public class TempRideDetails {
        public ProviderManager.ProviderCapacities.ProviderCapSummary  mVehicleType;
        public int                  mBags;
        public int                  mPassengers;
        public int                  mWheelchairs;
    }

    public void initialize(Bundle savedInstanceState, View view) {

        // With no activity attached, nothing is set up, including mTempRideDetails and the view
        // fields.
        if (getActivity() == null) return;

        mApp = (CyriDorAppBase) getActivity().getApplication();

        BookingManager bookingManager = mApp.getBookingManager();

        // Values are copied rather than edited on the booking manager, so Close discards every
        // change.
        mTempRideDetails = new TempRideDetails();
        mTempRideDetails.mVehicleType = bookingManager.getVehicleType();
        mTempRideDetails.mBags = bookingManager.getBags();
        mTempRideDetails.mPassengers = bookingManager.getPassengers();
        mTempRideDetails.mWheelchairs = bookingManager.getWheelchairs();

        mHandler                        = new Handler();
        vehicleTypeListFrameLayout = (FrameLayout) view.findViewById(R.id.vehicleTypeListFrameLayout);
        bagAmountTextView               = (TextView) view.findViewById(R.id.bagAmountTextView);
        wheelchairAmountTextView        = (TextView) view.findViewById(R.id.wheelchairAmountTextView);
        passengerAmountSeekBar          = (SeekBar) view.findViewById(R.id.passengerAmountSeekBar);
        bagAmountSeekBar                = (SeekBar) view.findViewById(R.id.bagAmountSeekBar);
        wheelchairAmountSeekBar         = (SeekBar) view.findViewById(R.id.wheelchairAmountSeekBar);
        passengersBagsLinearLayout      = (LinearLayout) view.findViewById(R.id.passengersBagsLinearLayout);
        passengerAmountTextView         = (TextView) view.findViewById(R.id.passengerAmountTextView);
        vehicleTypeRecyclerView         = (RecyclerView) view.findViewById(R.id.vehicleTypeRecyclerView);
        vehicleInfoLayout               = (CardView) view.findViewById(R.id.dialog_booking_extra_info_layout);

        passengerAmountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    // The passenger bar is offset by one: progress 0 means 1 passenger, and
                    // progress 3 means 4. The fromUser guard keeps the programmatic setProgress
                    // calls further down from writing back into the copy.
                    mTempRideDetails.mPassengers = Math.round(progress)+1;
                    refresh();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch  (SeekBar seekBar) { }
        });

        bagAmountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser) {
                    // Bag progress maps one-to-one to the bag count.
                    mTempRideDetails.mBags = Math.round(progress);
                    refresh();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch  (SeekBar seekBar) { }
        });

        wheelchairAmountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser) {
                    // Wheelchair progress also maps one-to-one to the count.
                    mTempRideDetails.mWheelchairs = Math.round(progress);
                    refresh();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch  (SeekBar seekBar) { }
        });

        VehicleTypesRecyclerAdapter.VehicleTypeSelectionCallback vehicleTypeSelectionCallback=new VehicleTypesRecyclerAdapter.VehicleTypeSelectionCallback() {
            @Override
            public void selectedVehicleType(ProviderManager.ProviderCapacities.ProviderCapSummary capSummary) {
                // The selected type replaces the previous one. refresh re-validates the counts
                // against the new capacities, and notifyDataSetChanged redraws every row.
                mTempRideDetails.mVehicleType = capSummary;
                refresh();
                vehicleTypeListAdapter.notifyDataSetChanged();
            }
        };

        mLinearLayoutManager = new DynamicLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        vehicleTypeRecyclerView.setLayoutManager(mLinearLayoutManager);
        vehicleTypeRecyclerView.setItemAnimator(new FadeInAnimator());

        vehicleTypeListAdapter = new VehicleTypesRecyclerAdapter( getActivity(), vehicleTypeSelectionCallback, mApp.getProviderManager().getProviderCapacities().vehicleTypeWrappers, mTempRideDetails);
        vehicleTypeRecyclerView.setAdapter(vehicleTypeListAdapter);

        vehicleTypeListAdapter.notifyDataSetChanged();

        // Restores only bags and passengers, falling back to the booking-manager values when a key
        // is missing. Vehicle type and wheelchairs keep the booking-manager values.
        if(savedInstanceState != null){
            int rideBagAmount       = savedInstanceState.getInt("bagAmount", mTempRideDetails.mBags);
            int ridePassengerAmount = savedInstanceState.getInt("passengerAmount", mTempRideDetails.mPassengers);
            mTempRideDetails.mBags       = rideBagAmount;
            mTempRideDetails.mPassengers = ridePassengerAmount;
            bagAmountTextView.setText            (Integer.toString(rideBagAmount));
            passengerAmountTextView.setText      (Integer.toString(ridePassengerAmount));
        }

        mOkButton = (Button) view.findViewById(R.id.dialog_booking_extra_dialog);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only point where the dialog's edits reach the booking manager.
                mApp.getBookingManager().setExtras(
                        mTempRideDetails.mVehicleType,
                        mTempRideDetails.mPassengers,
                        mTempRideDetails.mBags,
                        mTempRideDetails.mWheelchairs);
                dismiss();
            }
        });

        mCloseButton = (Button) view.findViewById(R.id.booking_flow_when_dialog_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        int seatsMax     = mApp.getProviderManager().getProviderCapacities().getMaximumPassengers();
        int bagsMax      = mApp.getProviderManager().getProviderCapacities().getMaximumBags();
        int wheelchairMax= mApp.getProviderManager().getProviderCapacities().getMaximumWheelchairs();

        // The maximum is reduced by one to match the offset. With seatsMax 6 the bar runs 0..5,
        // which is 1..6 passengers.
        passengerAmountSeekBar .setMax(seatsMax-1);
        bagAmountSeekBar       .setMax(bagsMax);
        wheelchairAmountSeekBar.setMax(wheelchairMax);

        int seats       = mTempRideDetails.mPassengers;
        int bags        = mTempRideDetails.mBags;
        int wheelchair  = mTempRideDetails.mWheelchairs;

        // Progress is set after the maxima so it is clamped against the new ranges. A passenger
        // count of 0 gives -1, which SeekBar clamps to 0, and that position reads as 1.
        passengerAmountSeekBar .setProgress(seats-1);
        bagAmountSeekBar       .setProgress(bags);
        wheelchairAmountSeekBar.setProgress(wheelchair);

        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_booking_extra, null);
        // The toolbar is taken from the hosting activity's layout, not from this dialog's view.
        mCustomToolbar = (CustomToolbar) getActivity().findViewById(R.id.toolbar);
        initialize(savedInstanceState, view);
        refresh();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Capacity checks run only when a type is selected. With none selected, OK's enabled state and
     * the text colours are left as they were.
     */
    public void refresh() {
        if(mTempRideDetails.mVehicleType!=null) {
            mOkButton.setEnabled(true);

            // Raises passengers to at least 1 only when the type has seats, so a type with 0 seats
            // allows 0 passengers.
            if(mTempRideDetails.mPassengers < 1 && mTempRideDetails.mVehicleType.seats > 0) mTempRideDetails.mPassengers = 1;

            // Colours are reset first so a limit that is no longer exceeded loses its red. Each
            // exceeded limit then independently turns its count red and disables OK; for example,
            // 5 passengers on a 4-seat type does this.
            passengerAmountTextView.setTextColor(getResources().getColor(R.color.std_text_color));
            bagAmountTextView.setTextColor(getResources().getColor(R.color.std_text_color));
            wheelchairAmountTextView.setTextColor(getResources().getColor(R.color.std_text_color));

            if(mTempRideDetails.mPassengers > mTempRideDetails.mVehicleType.seats) {
                passengerAmountTextView.setTextColor(getResources().getColor(R.color.error_text_color));
                mOkButton.setEnabled(false);
            }
            if(mTempRideDetails.mBags > mTempRideDetails.mVehicleType.luggage) {
                bagAmountTextView.setTextColor(getResources().getColor(R.color.error_text_color));
                mOkButton.setEnabled(false);
            }
            if(mTempRideDetails.mWheelchairs > mTempRideDetails.mVehicleType.wc) {
                wheelchairAmountTextView.setTextColor(getResources().getColor(R.color.error_text_color));
                mOkButton.setEnabled(false);
            }
        }

        // The texts are updated whether or not a type is selected, and they show the passenger
        // value after clamping.
        passengerAmountTextView.setText(Integer.toString(mTempRideDetails.mPassengers));
        bagAmountTextView.setText(Integer.toString(mTempRideDetails.mBags));
        wheelchairAmountTextView.setText(Integer.toString(mTempRideDetails.mWheelchairs));

        // With no vehicle-type wrappers, the info card is shown and the counts panel is made
        // INVISIBLE, so it keeps its space. The visibility checks switch only between VISIBLE and
        // INVISIBLE, so a panel set to GONE stays GONE.
        if(mApp.getProviderManager().getProviderCapacities().vehicleTypeWrappers.size() == 0) {
            vehicleInfoLayout.setVisibility(View.VISIBLE);
            if(passengersBagsLinearLayout.getVisibility() == View.VISIBLE) {
                passengersBagsLinearLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            vehicleInfoLayout.setVisibility(View.GONE);
            if(passengersBagsLinearLayout.getVisibility() == View.INVISIBLE){
                passengersBagsLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves only bags and passengers, under the same keys that initialize reads back.
     */
    public Bundle saveSavedInstance() {
        Bundle saveInstanceData = new Bundle();

        saveInstanceData.putInt("bagAmount", mTempRideDetails.mBags);
        saveInstanceData.putInt("passengerAmount", mTempRideDetails.mPassengers);
        return saveInstanceData;
    }

}
