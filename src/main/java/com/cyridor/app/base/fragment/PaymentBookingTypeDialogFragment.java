/*
 * Shows a list of payment choices for a booking: a personal entry and one card per valid corporate
 * account, each group under a header. Each entry decides for itself whether it is hidden, based on
 * whether the payment manager allows personal and corporate bookings. Tapping a card either
 * selects its account directly or, when the account needs extra data, opens
 * PaymentAccountRequirementsDialogFragment for it. In both cases this dialog then dismisses. The
 * booking-type items subscribe to payment method updates after the list is built and unsubscribe
 * when the fragment is destroyed.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.base.fragment.adapter.CustomRecyclerAdapter;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.devicetracker.datatypes.BaseAccount;

public class PaymentBookingTypeDialogFragment extends BookingDialogFragment {
    private CyriDorAppBase app;

    private RecyclerView recyclerView;
    private Button closeButton;
    /**
     * Owns every list item. The items' listener subscriptions run from subscribeAll in
     * onCreateView to unsubscribeAll in onDestroy.
     */
    private CustomRecyclerAdapter customRecyclerAdapter;

    public PaymentBookingTypeDialogFragment() {
        super();
    }

    public static PaymentBookingTypeDialogFragment newInstance() {
        PaymentBookingTypeDialogFragment f = new PaymentBookingTypeDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CyriDorAppBase) getActivity().getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_booking_payment_booking_type, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_booking_types);

        closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        customRecyclerAdapter = new CustomRecyclerAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Zero durations make items appear, change and disappear without animation.
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        // False because the visible content can change as items hide or show.
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(customRecyclerAdapter);

        // The personal header is hidden unless both kinds of booking are available. For example,
        // personal true and corporate false hides it, so a header appears only when there are two
        // groups to tell apart.
        customRecyclerAdapter.addItem(new TitleItem(getString(R.string.icon_folder_person), getString(R.string.payment_personal)) {

            @Override
            public boolean shouldHide() {
                PaymentMethodManager paymentMethodManager = app.getPaymentMethodManager();
                boolean hasPersonalPayment = paymentMethodManager.hasPersonalBooking();
                boolean hasCorporatePayment = paymentMethodManager.hasCorporateBooking();
                if (hasPersonalPayment && hasCorporatePayment)
                    return false;
                return true;
            }
        });

        // A null account marks the personal entry, and shouldHide checks the personal flag for it
        // instead of the corporate one.
        customRecyclerAdapter.addItem(new PrimaryBookingTypeItem(getString(R.string.payment_personal), null));

        // TitleItem.shouldHide always returns false, so this corporate header stays visible even
        // when every account card below it is hidden.
        customRecyclerAdapter.addItem(new TitleItem(getString(R.string.icon_person), getString(R.string.payment_corporate)));

        {
            // One card per valid account, in the order the manager returns them, titled with the
            // account's mCName.
            for (BaseAccount account : app.getPaymentMethodManager().getValidAccounts()) {
                customRecyclerAdapter.addItem(new PrimaryBookingTypeItem(account.mCName, account));
            }
        }

        // Called after all items are added so that each item registers its listener. It is undone
        // by unsubscribeAll in onDestroy.
        customRecyclerAdapter.subscribeAll();

        refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        customRecyclerAdapter.unsubscribeAll();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void refresh() {

    }

    /**
     * Base for the tappable cards. It ties the booking-type card layout to PrimaryItemViewHolder
     * and holds a title that can be changed.
     */
    public abstract class PrimaryItem extends CustomRecyclerAdapter.CustomItem implements PaymentMethodManager.PaymentMethodListener {
        private String title;

        public PrimaryItem(String title) {
            super(R.layout.payment_method_card_booking_type, PrimaryItemViewHolder.class);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    public static class PrimaryItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<PrimaryItem> {

        private CardView cardView;
        private View rightArrowView;
        private TextView titleText;


        public PrimaryItemViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.view_card);
            rightArrowView = itemView.findViewById(R.id.booking_flow_card_right_arrow);
            titleText = (TextView) itemView.findViewById(R.id.text_booking_type_title);
        }

        /**
         * Skipped when the layout has no arrow view. INVISIBLE, unlike GONE, keeps the arrow's
         * space in the card.
         */
        private void setRightArrowVisibility(PrimaryItem customItem) {
            if (rightArrowView != null) {
                if (customItem.isClickable())
                    rightArrowView.setVisibility(View.VISIBLE);
                else
                    rightArrowView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void bind(final PrimaryItem customItem) {
            titleText.setText(customItem.getTitle());

            setRightArrowVisibility(customItem);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on items that report themselves as not clickable are ignored.
                    if (customItem.isClickable())
                        customItem.onClick();
                }
            });
        }
    }

    public class PrimaryBookingTypeItem extends PrimaryItem {

        BaseAccount account;

        public PrimaryBookingTypeItem(String title, BaseAccount account) {
            super(title);
            this.account = account;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onClick() {
            // When the account has extra-data requirements, the selection is handed to the
            // requirements dialog, which sets the account itself only after OK passes. Otherwise
            // the account is selected here. This list dismisses in both cases.
            PaymentMethodManager.ExtraDataRequirements extraDataRequirements = PaymentMethodManager.ExtraDataRequirements.getRequirements(account);
            if (extraDataRequirements.hasRequirements()) {
                PaymentAccountRequirementsDialogFragment.newInstance(account.mId).show(getActivity().getSupportFragmentManager(), "PaymentAccountRequirementsDialogFragment");
            } else
                app.getPaymentMethodManager().getPaymentMethodSelectionHelper().setAccount(account);

            dismiss();
        }

        /**
         * The personal entry hides when personal bookings are unavailable. Every account card
         * hides together when corporate bookings are unavailable.
         */
        @Override
        public boolean shouldHide() {
            PaymentMethodManager paymentMethodManager = app.getPaymentMethodManager();
            boolean hasPersonalPayment = paymentMethodManager.hasPersonalBooking();
            boolean hasCorporatePayment = paymentMethodManager.hasCorporateBooking();
            if (account == null)
                return !hasPersonalPayment;
            return !hasCorporatePayment;
        }

        /**
         * Registers this item with the payment manager so it receives selection updates until
         * unsubscribe removes it.
         */
        @Override
        public void subscribe() {
            app.getPaymentMethodManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getPaymentMethodManager().removeListeners(this);
        }

        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
            // Only changes to or clearing of the selected payment method trigger refresh(). Other
            // update kinds are ignored.
            switch (paymentMethodUpdate) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    refresh();
                    break;
            }
        }
    }


    /**
     * Section header pairing an icon with a title. It is never clickable or hidden and has nothing
     * to subscribe to.
     */
    public static class TitleItem extends CustomRecyclerAdapter.CustomItem {

        private String icon;
        private String title;

        public TitleItem(String icon, String title) {
            super(R.layout.payment_method_card_title, TitleItemViewHolder.class);
            this.icon = icon;
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {

        }

        @Override
        public boolean shouldHide() {
            return false;
        }

        @Override
        public void subscribe() {

        }

        @Override
        public void unsubscribe() {

        }

    }

    public static class TitleItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<TitleItem> {

        private TextMaterial icon;
        private TextView title;

        public TitleItemViewHolder(View itemView) {
            super(itemView);
            icon = (TextMaterial) itemView.findViewById(R.id.text_material_icon);
            title = (TextView) itemView.findViewById(R.id.text_title);
        }

        @Override
        protected void bind(final TitleItem customItem) {
            // The icon is text, taken from the icon string resources and drawn by TextMaterial.
            icon.setText(customItem.getIcon());
            title.setText(customItem.getTitle());
        }
    }

}
