/*
 * Builds the booking-flow payment dialog as one RecyclerView list with three groups: a booking
 * type header and card, a primary payment method header and card, and a secondary header followed
 * by promo code and e-ticket cards. Each card is a CustomItem whose refresh() reads live state
 * from the application's PaymentMethodManager, BookingManager and payment manager. It recomputes
 * its title, description or added flag from that state and then asks the shared adapter to redraw
 * it through refreshItem. Items register with those managers through subscribeAll at the end of
 * onCreateView and are released by unsubscribeAll in onDestroy, so manager events reach the
 * affected cards while the dialog lives. The booking type and secondary headers decide their own
 * visibility from the same state their cards use.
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
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowETicketDialogFragment;
import com.cyridor.app.base.fragment.adapter.CustomRecyclerAdapter;
import com.cyridor.app.components.fontmaterial.TextMaterial;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.datatypes.Provider;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.util.PriceFormatter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps no booking selection of its own; every card value is read back from the application's
 * managers whenever an item refreshes.
 */
public class UpdatedBookingFlowPaymentDialogFragment extends BookingDialogFragment {
    // Layout objects
    private RecyclerView recyclerView;
    private Button okButton;
    private Button closeButton;
    // Adapter
    private CustomRecyclerAdapter customRecyclerAdapter;
    // Application
    private  CyriDorAppBase app;

    /**
     * The framework re-creates fragments through this no-argument constructor, so setup belongs in
     * newInstance or the lifecycle methods, not here.
     */
    public UpdatedBookingFlowPaymentDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments Bundle, since every item reads its data from the managers rather
     * than from arguments.
     */
    public static UpdatedBookingFlowPaymentDialogFragment newInstance() {
        UpdatedBookingFlowPaymentDialogFragment fragment = new UpdatedBookingFlowPaymentDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be a CyriDorAppBase or this cast throws. Every item reaches its
        // managers through this field.
        this.app = (CyriDorAppBase)getActivity().getApplication();
    }

    /**
     * Items are built here, after onCreate, because their constructors call refresh(), which reads
     * app and calls refreshItem on customRecyclerAdapter; the adapter field must therefore be
     * assigned before the first item is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_booking_payment, container, false);
        // Get views from layout
        this.recyclerView = (RecyclerView)view.findViewById((R.id.recycler_view_payment_methods));
        this.okButton = (Button)view.findViewById(R.id.button_ok);
        // OK and close both only dismiss, because removing an extra is written to the
        // BookingManager as soon as its card is tapped and there is no pending choice here to
        // confirm or discard.
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        this.closeButton = (Button)view.findViewById(R.id.button_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Recycler adapter
        this.customRecyclerAdapter = new CustomRecyclerAdapter(getActivity());
        // A LinearLayoutManager, vertical by default, stacks headers and cards in the order
        // addItem received them.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Disable animations
        this.recyclerView.getItemAnimator().setAddDuration(0);
        // All four durations are zeroed so add, change, remove and move updates appear at once,
        // with no fade or slide when a card is redrawn.
        this.recyclerView.getItemAnimator().setChangeDuration(0);
        this.recyclerView.getItemAnimator().setRemoveDuration(0);
        this.recyclerView.getItemAnimator().setMoveDuration(0);
        // Size is not fixed because card text and visibility change as items refresh.
        this.recyclerView.setHasFixedSize(false);
        // Set recycler view adapter
        this.recyclerView.setAdapter(customRecyclerAdapter);
        // Booking type section.
        this.customRecyclerAdapter.addItem(new SecondaryTitleItem(getString(R.string.icon_folder_person), getString(R.string.Booking_type)) {
            // Hide this only if this is the only type of booking there is.
            @Override
            public boolean shouldHide() {
                // Same rule as PrimaryBookingTypeItem.shouldHide, so header and card hide
                // together; for example personal only gives !(true && false), which is true, and
                // hides both.
                PaymentMethodManager paymentMethodManager = app.getPaymentMethodManager();
                boolean isPersonal = paymentMethodManager.hasPersonalBooking();
                boolean isBusiness = paymentMethodManager.hasCorporateBooking();
                return !(isPersonal && isBusiness);
            }
        });
        // The booking type card sits right under its header and shares that header's visibility
        // rule.
        this.customRecyclerAdapter.addItem(new PrimaryBookingTypeItem());
        // Primary cards
        this.customRecyclerAdapter.addItem(new TitleItem(getString(R.string.icon_money), getString(R.string.Primary_payment_method)));
        // The description passed here is only a placeholder, because the constructor's refresh()
        // sets title and description from the current selection.
        this.customRecyclerAdapter.addItem(new PrimaryPaymentMethodItem(getString(R.string.payment_select_payment_method), ""));
        // Extra cards
        final ExtraItem[] extras = { new PromoCodeExtraItem(), new ETicketExtraItem() };
        // extras is final so this anonymous header can capture it; the header shows while at least
        // one extra would show, so selecting billing, which hides both extras, also hides the
        // header.
        this.customRecyclerAdapter.addItem(new SecondaryTitleItem(getString(R.string.icon_plus_circle), getString(R.string.Secondary_payment_methods)) {
            @Override
            public boolean shouldHide() {
                // No early exit: every extra is asked, and one visible extra is enough to keep the
                // header shown.
                boolean showSecondaryCategory = false;
                for (ExtraItem extraItem : extras) {
                    if(!(extraItem.shouldHide())) {
                        showSecondaryCategory = true;
                    }
                }
                return !showSecondaryCategory;
            }
        });
        // The extras follow their header in array order, promo code first, and they are the same
        // instances the header checks.
        for(ExtraItem extraItem : extras) {
            this.customRecyclerAdapter.addItem(extraItem);
        }
        // Called once every item has been added, so the whole list starts listening together;
        // unsubscribeAll in onDestroy is its counterpart.
        customRecyclerAdapter.subscribeAll();
        refresh(); // initial refresh
        return view;
    }

    public void refresh() {
    }

    @Override
    public void onDestroy() {
        // Unsubscribe before super.onDestroy so the managers, reached through the application,
        // drop these items and no event refreshes a destroyed dialog.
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

    /** Used as a header */
    public static class TitleItem extends CustomRecyclerAdapter.CustomItem {

        private String icon;
        private String title;

        public TitleItem(String icon, String title) {
            // Layout id and view holder class go to the base item; TitleItemViewHolder.bind reads
            // icon and title back through the getters.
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

        /**
         * A plain header watches no manager, so it has nothing to register or remove;
         * SecondaryTitleItem overrides both to listen.
         */
        @Override
        public void subscribe() {

        }

        @Override
        public void unsubscribe() {

        }

        /**
         * Never clickable and never hidden; subclasses change the hiding rule, not this one.
         */
        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public boolean shouldHide() {
            return false;
        }

        @Override
        public void onClick() {
            // Nothing.
        }

    }

    /**
     * Static, so it holds no reference to the fragment; each bind copies the item's icon and title
     * into the header views.
     */
    public static class TitleItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<TitleItem> {

        private TextMaterial icon;
        private TextView title;

        public TitleItemViewHolder(View view) {
            super(view);
            this.icon = (TextMaterial)view.findViewById(R.id.text_material_icon);
            this.title = (TextView)view.findViewById(R.id.text_title);
        }

        @Override
        protected void bind(TitleItem customItem) {
            this.icon.setText(customItem.getIcon());
            this.title.setText(customItem.getTitle());
        }
    }

    /**
     * Inner rather than static because it reaches the fragment's app and customRecyclerAdapter; it
     * redraws a header whose anonymous shouldHide depends on manager state whenever that state may
     * have changed.
     */
    public class SecondaryTitleItem extends TitleItem implements BookingManager.BookingManagerListener, PaymentMethodManager.PaymentMethodListener {

        public SecondaryTitleItem(String icon, String title) {
            super(icon, title);
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent bookingManagerEvent) {
            // These booking events can flip the extras' shouldHide answers: the promo card checks
            // the e-ticket code, and the e-ticket card checks the selected voucher.
            if(bookingManagerEvent == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
              bookingManagerEvent == BookingManager.BookingManagerEvent.ETICKET_CHANGED ||
              bookingManagerEvent == BookingManager.BookingManagerEvent.VOUCHER_CHANGED) {
                customRecyclerAdapter.refreshItem(this);
            }
        }

        // Refresh, since the extras could have become hidden or visible.
        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
            // Billing hides both extras, so a changed or cleared selected method can flip this
            // header; other update kinds pass through the switch with no effect.
            switch (paymentMethodUpdate) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    customRecyclerAdapter.refreshItem(this);
                    break;
            }
        }

        @Override
        public void subscribe() {
            // Registers with both managers; unsubscribe removes from the same two so registrations
            // stay balanced across subscribeAll and unsubscribeAll.
            app.getPaymentMethodManager().addListener(this);
            app.getBookingManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getPaymentMethodManager().removeListeners(this);
            app.getBookingManager().removeListener(this);
        }

        /**
         * Default is never hidden; both instances created in onCreateView are anonymous subclasses
         * that replace this with their own rule.
         */
        @Override
        public boolean shouldHide() {
            return false;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public void onClick() {
        }

    }

    /** Big card with a title and a description. */
    public abstract class PrimaryItem extends CustomRecyclerAdapter.CustomItem implements  PaymentMethodManager.PaymentMethodListener, BookingManager.BookingManagerListener {

        /**
         * Title and description are mutable because subclasses rewrite them in refresh() before
         * asking the adapter to redraw.
         */
        private String title;
        private String description;

        public PrimaryItem(String title, String description) {
            // Both primary cards share this card layout and PrimaryItemViewHolder.
            super(R.layout.payment_method_card_primary, PrimaryItemViewHolder.class);
            this.title = title;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public String getTitle() {
            return this.title;
        }

        public void setDescription(String description) {this.description = description;}

        public void setTitle(String title) {this.title = title;}
    }

    /**
     * Static, so its output depends only on the item handed to bind.
     */
    public static class PrimaryItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<PrimaryItem> {

        private CardView cardView;
        private View rightArrowView;
        private TextView titleText;
        private TextView descriptionText;

        public PrimaryItemViewHolder(View view) {
            super(view);
            this.cardView = (CardView)view.findViewById(R.id.view_card);
            this.rightArrowView = view.findViewById(R.id.booking_flow_card_right_arrow);
            this.titleText = (TextView)view.findViewById(R.id.text_primary_title);
            this.descriptionText = (TextView)view.findViewById(R.id.text_primary_description);
        }

        private void setRightArrowVisibility(PrimaryItem customItem) {
            // findViewById returns null when the layout lacks that id, hence the check; INVISIBLE
            // rather than GONE keeps the card's layout the same whether or not it can be tapped.
            if(this.rightArrowView != null) {
                if(customItem.isClickable()) {
                    this.rightArrowView.setVisibility(View.VISIBLE);
                } else {
                    this.rightArrowView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected void bind(final PrimaryItem customItem) {
            // Set text
            this.titleText.setText(customItem.getTitle());
            this.descriptionText.setText(customItem.getDescription());
            /// Right Arrow visibility
            setRightArrowVisibility(customItem);
            //// Set Click Listener
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isClickable is asked again at tap time, not only at bind time, because
                    // PrimaryPaymentMethodItem computes it from manager state that may have
                    // changed since the card was drawn.
                    if(customItem.isClickable()) {
                        customItem.onClick();
                    }
                }
            });
        }

    }

    /** Primary card showing the selected payment method. */
    public class PrimaryPaymentMethodItem extends PrimaryItem{

        /**
         * refresh() runs here so the card shows the current selection before any event arrives.
         */
        public PrimaryPaymentMethodItem(String title, String description) {
            super(title, description);
            refresh();
        }

        @Override
        public boolean shouldHide() {
            return false;
        }

        @Override
        public boolean isClickable() {
            // True when there is more than one method for the selected account, or exactly one
            // method that is CARD with no saved cards for the provider, or any saved card for the
            // provider. Example: only CASH and no cards gives false; only CARD and no cards gives
            // true through noCardsForCompany.
            PaymentMethodManager paymentMethodManager = app.getPaymentMethodManager();
            ArrayList<PaymentMethodManager.PaymentMethod> paymentMethods = paymentMethodManager.getPaymentMethodsForAccount(paymentMethodManager.getPaymentMethodSelectionHelper().getAccount());
            // Expects the booking manager to hold a provider list item; its provider's dispatch id
            // and card pay processor pick the saved cards that are counted.
            ProviderManager.ProviderListItem providerListItem = app.getBookingManager().getProviderListItem();
            boolean noCardsForCompany = (paymentMethods != null && paymentMethods.size() == 1  && paymentMethods.get(0).equals(PaymentMethodManager.PaymentMethod.CARD) && app.getPaymentManager().getCardsForCompany(providerListItem.mProvider.mDispatchId, providerListItem.mCardPayProcessor).size() == 0);
            return (paymentMethods != null && paymentMethods.size() > 1) || noCardsForCompany || app.getPaymentManager().getCardsForCompany(providerListItem.mProvider.mDispatchId, providerListItem.mCardPayProcessor).size() > 0;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent bookingManagerEvent) {
            // A company change is the only booking event this card reacts to; refresh() then
            // rereads the selection and the provider's cards.
            if(bookingManagerEvent == BookingManager.BookingManagerEvent.COMPANY_CHANGED) {
                refresh();
            }
        }

        @Override
        public void onClick() {
            // The picker's result is not read here; the card redraws when the PaymentMethodManager
            // reports an updated or cleared selection.
            PaymentPaymentMethodDialogFragment paymentPaymentMethodDialogFragment = PaymentPaymentMethodDialogFragment.newInstance();
            paymentPaymentMethodDialogFragment.show(getActivity().getSupportFragmentManager(),"PaymentPaymentMethodDialogFragment");
        }

        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
           switch (paymentMethodUpdate) {
               case UPDATED_SELECTED_PAYMENT_METHOD:
               case CLEARED_SELECTED_PAYMENT_METHOD:
                   refresh();
                   break;
           }
        }

        /**
         * Starts from the prompt title and an empty description, so a null selection keeps showing
         * the prompt.
         */
        public void refresh() {
            this.setTitle(getString(R.string.payment_select_payment_method));
            this.setDescription("");
            PaymentMethodManager.PaymentMethod selectedPaymentMethod = app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod();
            if(selectedPaymentMethod != null) {
                switch (selectedPaymentMethod) {
                    case CARD:
                        this.setTitle(getString(R.string.payment_pay_with_card));
                        // With no saved cards the description stays as the no-card text; with
                        // cards it becomes the selected card's masked number, or blank when the
                        // helper holds no card. The helper's extra is cast to ClientCard, so with
                        // CARD selected it must be a card or null.
                        this.setDescription(getString(R.string.card_no_card_registered));
                        ProviderManager.ProviderListItem providerListItem = app.getBookingManager().getProviderListItem();
                        if(app.getPaymentManager().getCardsForCompany(providerListItem.mProvider.mDispatchId, providerListItem.mCardPayProcessor).size() > 0) {
                            ClientCard card = (ClientCard) app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getExtra();
                            if(card != null) {
                                this.setDescription(card.masked_number);
                            } else {
                                this.setDescription("");
                            }
                        }
                        break;
                    case BILL:
                        this.setTitle(getString(R.string.payment_billing));
                        // BILL expects a non-null account; the description is the bill-account
                        // label, one space and the account's mName.
                        this.setDescription(getString(R.string.payment_bill_account) + " " + app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount().mName);
                        break;
                    case CASH:
                        this.setTitle(getString(R.string.payment_pay_with_cash));
                        this.setDescription("");
                        break;
                }
            }
            // Runs on every refresh, including the first one from the constructor, which comes
            // before this item is added to the adapter.
            customRecyclerAdapter.refreshItem(this);
        }

        @Override
        public void subscribe() {
            app.getPaymentMethodManager().addListener(this);
            app.getBookingManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getPaymentMethodManager().removeListeners(this);
            app.getBookingManager().removeListener(this);
        }
    }

    /**
     * Shows personal or corporate booking, which refresh() derives from whether the selection
     * helper holds an account.
     */
    public class PrimaryBookingTypeItem extends PrimaryItem {

        public PrimaryBookingTypeItem() {
            super("", "");
            refresh();
        }

        @Override
        public boolean shouldHide() {
            PaymentMethodManager paymentMethodManager = app.getPaymentMethodManager();
            boolean isPersonal = paymentMethodManager.hasPersonalBooking();
            boolean isBusiness = paymentMethodManager.hasCorporateBooking();
            return !(isPersonal && isBusiness);
        }

        @Override
        public boolean isClickable() {
            // Always clickable; only shouldHide keeps this card out of view when a single booking
            // type exists.
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent bookingManagerEvent) {
            if(bookingManagerEvent == BookingManager.BookingManagerEvent.COMPANY_CHANGED) {
                refresh();
            }
        }

        @Override
        public void onClick() {
            // Opens the booking type picker; this card changes when a later manager event calls
            // refresh().
            PaymentBookingTypeDialogFragment paymentBookingTypeDialogFragment = PaymentBookingTypeDialogFragment.newInstance();
            paymentBookingTypeDialogFragment.show(getActivity().getSupportFragmentManager(),"PaymentBookingTypeDialogFragment");
        }

        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
            switch (paymentMethodUpdate) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    refresh();
                    break;
            }
        }

        public void refresh() {
            // A non-null account means corporate: title is the corporate label and description the
            // account's mCName. With no account it is personal and the description is set to null,
            // which TextView.setText shows as empty.
            BaseAccount baseAccount = app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();
            if(baseAccount != null) {
                setTitle(getString(R.string.payment_corporate));
                if(baseAccount != null) {
                    setDescription(app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount().mCName);
                }
            } else {
                setTitle(getString(R.string.payment_personal));
                setDescription(null);
            }
            customRecyclerAdapter.refreshItem(this);
        }

        @Override
        public void subscribe() {
            app.getPaymentMethodManager().addListener(this);
            app.getBookingManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getPaymentMethodManager().removeListeners(this);
            app.getBookingManager().removeListener(this);
        }
    }

    /** Small card with a title, a description and an added/not added state. */
    public static abstract class ExtraItem extends CustomRecyclerAdapter.CustomItem {

        /**
         * False until a subclass's refresh() finds its voucher or e-ticket set; it picks the plus
         * or minus icon and decides what onClick does.
         */
        private boolean added;
        private String title;
        private String description;

        public ExtraItem(String title, String description) {
            // Both extra cards share this layout and ExtraItemViewHolder.
            super(R.layout.payment_method_card_extra, ExtraItemViewHolder.class);
            this.title = title;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public String getTitle() {
            return this.title;
        }

        public boolean isAdded() {
            return this.added;
        }

        public void setAdded(boolean added) {this.added = added;}

        public void setDescription(String description) {this.description = description;}

        public void setTitle(String title) {this.title = title;}

    }

    public static class ExtraItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<ExtraItem> {

        private CardView cardView;
        private View minusView;
        private View plusView;
        private TextView titleText;
        private TextView descriptionText;

        public ExtraItemViewHolder(View view) {
            super(view);
            this.cardView = (CardView)view.findViewById(R.id.view_card);
            this.minusView = view.findViewById(R.id.text_material_extra_minus);
            this.plusView = view.findViewById(R.id.text_material_extra_plus);
            this.titleText = (TextView)view.findViewById(R.id.text_extra_title);
            this.descriptionText = (TextView)view.findViewById(R.id.text_extra_description);
        }

        @Override
        protected void bind(final ExtraItem customItem) {
            // Set text
            this.titleText.setText(customItem.getTitle());
            this.descriptionText.setText(customItem.getDescription());
            // Set card state image
            this.minusView.setVisibility(customItem.isAdded() ? View.VISIBLE : View.GONE);
            // Exactly one of minus and plus is visible at a time; GONE frees the hidden icon's
            // space.
            this.plusView.setVisibility(customItem.isAdded() ? View.GONE : View.VISIBLE);
            //// Set Click Listener
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both extra subclasses return true from isClickable, so every tap reaches
                    // onClick, which either removes the extra or opens its entry dialog.
                    if(customItem.isClickable()) {
                        customItem.onClick();
                    }
                }
            });
        }

    }

    /** PromoCodeExtraItem used as one of the extra section */
    public class PromoCodeExtraItem extends ExtraItem implements BookingManager.BookingManagerListener, PaymentMethodManager.PaymentMethodListener {

        /**
         * super's title reads app, which onCreate sets, so this item must be built afterwards;
         * refresh() then loads any voucher already selected.
         */
        public PromoCodeExtraItem() {
            super(app.getString(R.string.Promo_code), "");
            refresh();
        }

        /**
         * Together with ETicketExtraItem.shouldHide this keeps the two extras apart: a set
         * e-ticket hides this card, and a selected voucher hides the e-ticket card.
         */
        @Override
        public boolean shouldHide() {
            // Hide if promo codes aren't available, an e-ticket is set or billing is selected
            return !CyriDorAppSettings.isBranded
                    || !app.getClientSessionManager().getVoucherManager().hasActivePromoCodes()
                    || app.getBookingManager().getEticketCode() != null
                    || app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethodManager.PaymentMethod.BILL;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent bookingManagerEvent) {
            // A voucher change alters this card's text and added state, an e-ticket change can
            // alter its visibility, and company changes also trigger a refresh.
            if(bookingManagerEvent == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
                    bookingManagerEvent == BookingManager.BookingManagerEvent.VOUCHER_CHANGED ||
                    bookingManagerEvent == BookingManager.BookingManagerEvent.ETICKET_CHANGED) {
                refresh();
            }
        }

        @Override
        public void onClick() {
            // Tapping an added promo code clears it at once with setSelectedVoucher(null);
            // otherwise the voucher picker opens for the current provider's dispatch id and idx.
            if(this.isAdded()) {
                app.getBookingManager().setSelectedVoucher(null);
            } else {
                Provider provider = app.getBookingManager().getProviderListItem().mProvider;
                BookingFlowVoucherSelectDialogFragment voucherDialogFragment = BookingFlowVoucherSelectDialogFragment.newInstance(provider.mDispatchId, provider.mIdx);
                voucherDialogFragment.show(getActivity().getSupportFragmentManager(), "VoucherDialog");
            }
        }

        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
            switch (paymentMethodUpdate) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    refresh();
                    break;
            }
        }

        /**
         * A selected voucher is shown as "label (amount CURRENCY)" when discount_rate is 0,
         * otherwise as "label (N%)", where N is discount_rate divided by ten and floored: a rate
         * of 155 gives 15.5, floored to 15, shown as 15%.
         */
        public void refresh() {
            this.setDescription(getString(R.string.Enter_promo_code));
            Voucher promoVoucher = app.getBookingManager().getSelectedVoucher();
            if(promoVoucher != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(promoVoucher.label + " (");
                if (promoVoucher.value.discount_rate == 0) {
                    // Locale.US keeps the uppercasing the same on every device, whatever the
                    // default locale's case rules.
                    builder.append(PriceFormatter.formatAmountOptionalDeciamal(promoVoucher.value.fixed_amount)).append(" " + promoVoucher.value.currency.toUpperCase(Locale.US));
                } else {
                    builder.append(String.format("%d", (int) Math.floor(promoVoucher.value.discount_rate / 10.0))).append("%");
                }
                builder.append(")");
                this.setDescription(builder.toString());
                // Added is true exactly when a voucher is selected, so the card shows the minus
                // icon and the next tap removes the voucher.
                this.setAdded(true);
            } else {
                this.setAdded(false);
            }
            // Redraw comes last, after description and added flag are both final for this pass.
            customRecyclerAdapter.refreshItem(this);
        }

        @Override
        public void subscribe() {
            app.getBookingManager().addListener(this);
            app.getPaymentMethodManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getBookingManager().removeListener(this);
            app.getPaymentMethodManager().removeListeners(this);
        }

    }

    /** ETicketExtraItem used as one of the extra section */
    public class ETicketExtraItem extends ExtraItem implements BookingManager.BookingManagerListener, PaymentMethodManager.PaymentMethodListener {

        /**
         * Built after onCreate because super's title reads app; refresh() then loads any e-ticket
         * code already set.
         */
        public ETicketExtraItem() {
            super(app.getString(R.string.E_ticket), "");
            refresh();
        }

        @Override
        public boolean shouldHide() {
            // Hide if payment type 31 isn't available, a voucher is selected or billing is selected
            return !app.getBookingManager().hasPaymentType(31)
                    || app.getBookingManager().getSelectedVoucher() != null
                    || app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethodManager.PaymentMethod.BILL;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onClick() {
            // Tapping an added e-ticket clears the code with setEticketCode(null); otherwise the
            // e-ticket entry dialog opens.
            if(this.isAdded()) {
                app.getBookingManager().setEticketCode(null);
            } else {
                BookingFlowETicketDialogFragment voucherDialogFragment = BookingFlowETicketDialogFragment.newInstance();
                voucherDialogFragment.show(getActivity().getSupportFragmentManager(),"ETicketDialog");
            }
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent bookingManagerEvent) {
            // Voucher changes count because a selected voucher hides this card; e-ticket changes
            // update its text and added state.
            if(bookingManagerEvent == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
                bookingManagerEvent == BookingManager.BookingManagerEvent.ETICKET_CHANGED ||
                bookingManagerEvent == BookingManager.BookingManagerEvent.VOUCHER_CHANGED ) {
                refresh();
            }
        }

        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate paymentMethodUpdate) {
            switch (paymentMethodUpdate) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    refresh();
                    break;
            }
        }

        public void refresh() {
            this.setDescription(getString(R.string.Enter_e_ticket_code));
            // When a code is set it replaces the entry prompt as the description and marks the
            // card added, so the minus icon shows and a tap clears the code.
            String eticket = app.getBookingManager().getEticketCode();
            if(eticket != null) {
                this.setDescription(app.getBookingManager().getEticketCode());
                this.setAdded(true);
            } else {
                this.setAdded(false);
            }
            customRecyclerAdapter.refreshItem(this);
        }

        @Override
        public void subscribe() {
            // Registers with the same two managers that unsubscribe removes from, keeping
            // subscribeAll and unsubscribeAll balanced for this card.
            app.getBookingManager().addListener(this);
            app.getPaymentMethodManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            app.getBookingManager().removeListener(this);
            app.getPaymentMethodManager().removeListeners(this);
        }

    }

}
