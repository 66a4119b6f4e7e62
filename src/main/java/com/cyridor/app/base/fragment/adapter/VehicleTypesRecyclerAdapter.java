/*
 * Shows vehicle capacity summaries as cards and reports a tapped card's summary through
 * VehicleTypeSelectionCallback. The constructor sorts the list it is given, in place, so type 0
 * comes first and the rest follow in ascending seat count. Binding highlights the one card that
 * matches the ride details' vehicle type, or the type 0 card when none is set. The adapter never
 * changes that highlight itself: it changes only when the caller updates the ride details and the
 * list is bound again. The holder's select and deselect animate between the same two looks,
 * guarded by a flag so repeated calls do nothing.
 */
package com.cyridor.app.base.fragment.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.dialog.BookingFlowExtraDialogFragment;
import com.cyridor.app.managers.ProviderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VehicleTypesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Context kept from construction; binding inflates from the parent's context instead.
     */
    private Context mContext;
    private ArrayList<VehicleTypeWrapper> mVehicleTypeWrappers;
    private VehicleTypeSelectionCallback mCallback;
    /**
     * Read on every bind to decide which card is highlighted, so changes made to it by its owner
     * show on the next rebind.
     */
    private BookingFlowExtraDialogFragment.TempRideDetails mTempRideDetails;
    private int mSelectedPosition;

    public interface VehicleTypeSelectionCallback {
        void selectedVehicleType(ProviderManager.ProviderCapacities.ProviderCapSummary pProviderCapSummary);
    }

    public VehicleTypesRecyclerAdapter(Context pContext,
                                       VehicleTypeSelectionCallback pCallback,
                                       ArrayList<VehicleTypeWrapper> pVehicleTypeWrappers,
                                       BookingFlowExtraDialogFragment.TempRideDetails pTempRideDetails
    ) {
        super();

        mContext = pContext;
        mCallback = pCallback;
        mVehicleTypeWrappers = pVehicleTypeWrappers;

        // The sort reorders the caller's own list object, so the caller sees the new order too;
        // getItem, binding and clicks all use these sorted positions.
        Collections.sort(mVehicleTypeWrappers, mVehicleTypeComparator);

        mTempRideDetails = pTempRideDetails;
        mSelectedPosition = 0;
    }

    /**
     * A summary whose type is 0 on the left sorts before anything; otherwise one on the right
     * sorts after; otherwise the seat counts are subtracted, e.g. 4 seats against 7 gives -3, so
     * the 4-seater comes first.
     */
    private Comparator<VehicleTypeWrapper> mVehicleTypeComparator = new Comparator<VehicleTypeWrapper>() {
        @Override
        public int compare(VehicleTypeWrapper pOne, VehicleTypeWrapper pTwo){
            if (pOne.mSummary.type == 0) {
                return -1;
            } else if (pTwo.mSummary.type == 0) {
                return 1;
            } else {
                return (pOne.mSummary.seats - pTwo.mSummary.seats);
            }
        }
    };

    /**
     * Position is an index into the sorted list, not the order the caller first supplied.
     */
    public VehicleTypeWrapper getItem(int i) {
        return mVehicleTypeWrappers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return mVehicleTypeWrappers.hashCode();
    }

    @Override
    public int getItemCount(){
        return mVehicleTypeWrappers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_vehicle_type_list_item, parent, false);
        return new ViewHolderVehicleType(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates ViewHolderVehicleType, whatever
        // the view type.
        ViewHolderVehicleType lHolder = (ViewHolderVehicleType) holder;
        VehicleTypeWrapper lItem = getItem(position);
        int lWheelchairs;

        lHolder.mVehicleNameTextView.setText(lItem.mSummary.name);
        lHolder.mMaximumSeatsTextView.setText(Integer.toString(lItem.mSummary.seats));
        lHolder.mMaximumBagsTextView.setText(Integer.toString(lItem.mSummary.luggage));

        // INVISIBLE rather than GONE keeps the wheelchair block's space in the layout, so cards
        // with and without wheelchair places stay the same height.
        if ((lWheelchairs = lItem.mSummary.wc) > 0) {
            lHolder.mWheelchairsSupportedTextView.setText(Integer.toString(lWheelchairs));
            lHolder.mWheelchairLinearLayout.setVisibility(View.VISIBLE);
            lHolder.mWheelchairsSupportedTextView.setVisibility(View.VISIBLE);
        } else {
            lHolder.mWheelchairLinearLayout.setVisibility(View.INVISIBLE);
            lHolder.mWheelchairsSupportedTextView.setVisibility(View.INVISIBLE);
        }

        // Highlighted if the ride details name a vehicle type equal to this item's type, or if
        // they name none and this item is type 0, which the sort has put first.
        if (((mTempRideDetails.mVehicleType != null) && (mTempRideDetails.mVehicleType.type == lItem.mSummary.type)) ||
            ((mTempRideDetails.mVehicleType == null) && (lItem.mSummary.type == 0))) {
            lHolder.mCheckLinearLayout.setVisibility(View.VISIBLE);
            // The static look matches the end state of select(): 2% larger and fully opaque,
            // against 1.0 scale and 0.6 alpha when not chosen.
            lHolder.mFrameLayout.setScaleX(1.02f);
            lHolder.mFrameLayout.setScaleY(1.02f);
            lHolder.mFrameLayout.setAlpha(1.0f);
        } else {
            lHolder.mCheckLinearLayout.setVisibility(View.INVISIBLE);
            lHolder.mFrameLayout.setScaleX(1.0f);
            lHolder.mFrameLayout.setScaleY(1.0f);
            lHolder.mFrameLayout.setAlpha(0.6f);
        }

        // A new listener replaces the old one each time a recycled view is bound; it passes the
        // summary at the position captured in this bind.
        lHolder.mCardBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.selectedVehicleType(getItem(position).mSummary);
            }
        });
    }

    public static class ViewHolderVehicleType extends RecyclerView.ViewHolder {
        protected CardView mCardBackground;
        protected FrameLayout mFrameLayout;
        protected LinearLayout mCheckLinearLayout;
        protected TextView mVehicleNameTextView;
        protected TextView mMaximumSeatsTextView;
        protected TextView mMaximumBagsTextView;
        protected LinearLayout mWheelchairLinearLayout;
        protected TextView mWheelchairsSupportedTextView;

        /**
         * Tracks whether select() or deselect() last ran, so each animation plays only on a real
         * change of state.
         */
        private boolean isSelected = false;

        public ViewHolderVehicleType(View v) {
            super(v);
            mFrameLayout = (FrameLayout) v.findViewById(R.id.view_vehicle_type_list_frame);
            mCardBackground = (CardView) v.findViewById(R.id.view_vehicle_type_list_item_cardview);
            mCheckLinearLayout = (LinearLayout) v.findViewById(R.id.view_vehicle_type_list_item_check_linear_layout);
            mVehicleNameTextView = (TextView) v.findViewById(R.id.view_vehicle_type_list_item_vehicle_name_text_view);
            mMaximumSeatsTextView = (TextView) v.findViewById(R.id.view_vehicle_type_list_item_maximum_seats_text_view);
            mMaximumBagsTextView = (TextView) v.findViewById(R.id.view_vehicle_type_list_item_maximum_bags_text_view);
            mWheelchairLinearLayout = (LinearLayout) v.findViewById(R.id.view_vehicle_type_list_item_wheelchair_linear_layout);
            mWheelchairsSupportedTextView = (TextView) v.findViewById(R.id.view_vehicle_type_list_item_maximum_wheelchairs_text_view);
        }

        /**
         * Runs only if the card is selected, shrinking it from 1.02 to 1.0, fading it from 1.0 to
         * 0.7 and lowering its elevation to 2, each over 500 ms.
         */
        public void deselect() {
            if (isSelected) {
                // Stops any running scale, so the new one starts from the stated 1.02 rather than
                // from some point partway through.
                mFrameLayout.clearAnimation();

                mCardBackground.setAlpha(0.7f);
                // The pivot is the frame's centre in pixels, using integer division: a width of
                // 301 gives 150.
                ScaleAnimation lAnimation = new ScaleAnimation(1.02f, 1.0f,
                        1.02f, 1.0f,
                        mFrameLayout.getWidth() / 2,
                        mFrameLayout.getHeight() / 2);
                lAnimation.setDuration(500);
                // Without fill-after the view would snap back to its unanimated scale when the 500
                // ms end.
                lAnimation.setFillAfter(true);

                mFrameLayout.startAnimation(lAnimation);

                AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.7f);
                fadeAnimation.setDuration(500);
                fadeAnimation.setFillAfter(true);

                mCardBackground.startAnimation(fadeAnimation);

                // Animates the CardView's cardElevation property to 2 from whatever value it
                // currently holds.
                ObjectAnimator.ofFloat(mCardBackground, "cardElevation", 2)
                        .setDuration(500)
                        .start();

                isSelected = false;
            }
        }

        /**
         * Mirror of deselect: it runs only when not selected, growing the card to 1.02, fading it
         * up to 1.0 and raising its elevation to 5.
         */
        public void select() {
            if (!isSelected) {
                mFrameLayout.clearAnimation();

                mCardBackground.setAlpha(1.0f);
                ScaleAnimation lAnimation = new ScaleAnimation(1.0f, 1.02f,
                        1.0f, 1.02f,
                        mFrameLayout.getWidth() / 2,
                        mFrameLayout.getHeight() / 2);
                lAnimation.setDuration(500);
                lAnimation.setFillAfter(true);

                mFrameLayout.startAnimation(lAnimation);

                AlphaAnimation fadeAnimation = new AlphaAnimation(0.7f, 1.0f);
                fadeAnimation.setDuration(500);
                fadeAnimation.setFillAfter(true);

                mCardBackground.startAnimation(fadeAnimation);

                ObjectAnimator.ofFloat(mCardBackground, "cardElevation", 5).
                        setDuration(500).
                        start();

                isSelected = true;
            }
        }
    }

    /**
     * Holds one summary; equality by type lets a wrapper be matched against another wrapper with
     * the same vehicle type.
     */
    public static class VehicleTypeWrapper implements Comparable<VehicleTypeWrapper> {
        public ProviderManager.ProviderCapacities.ProviderCapSummary mSummary;

        public VehicleTypeWrapper(ProviderManager.ProviderCapacities.ProviderCapSummary pSummary) {
            super();
            mSummary = pSummary;
        }

        @Override
        public boolean equals(Object o) {
            // Another wrapper with the same type is equal; anything else falls back to Object
            // identity.
            if (o instanceof VehicleTypeWrapper &&
                    ((VehicleTypeWrapper) o).mSummary.type == mSummary.type) {
                return true;
            } else {
                return super.equals(o);
            }
        }

        @Override
        public String toString() {
            // Gives the numeric type, not the vehicle name.
            return Integer.toString(mSummary.type);
        }

        @Override
        public int compareTo(VehicleTypeWrapper pOther) {
            if (mSummary.seats > pOther.mSummary.seats) {
                return 1;
            } else if (mSummary.seats < pOther.mSummary.seats) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
