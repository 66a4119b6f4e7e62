/*
 * Shows a dialog listing the payment methods the currently selected account may use, and records
 * the user's pick. onCreateView asks the payment method manager which of cash, card and bill the
 * account allows. It adds one row per allowed choice to a CustomRecyclerAdapter and subscribes the
 * rows; onDestroy unsubscribes them. The row classes are inner classes, so their click handlers
 * read the app field cached in onCreate and call the fragment's dismiss. A tap either stores the
 * choice on the selection helper or opens PaymentRegisterCardDialogFragment, and this dialog
 * closes in both cases.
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
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.devicetracker.datatypes.BaseAccount;

import java.util.Collection;

public class PaymentPaymentMethodDialogFragment extends BookingDialogFragment
{
    private Button closeButton;
    private RecyclerView recyclerView;
    private CustomRecyclerAdapter customRecyclerAdapter;

    private CyriDorAppBase app;

    /**
     * Builds the fragment with an empty argument Bundle; nothing is read back from it in this
     * class.
     */
    public static PaymentPaymentMethodDialogFragment newInstance()
    {
        PaymentPaymentMethodDialogFragment customBuilder = new PaymentPaymentMethodDialogFragment();
        Bundle args = new Bundle();
        customBuilder.setArguments(args);
        return customBuilder;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cached because onCreateView and each row's onClick reach the managers through it;
        // onCreate runs before onCreateView, so app is set by the time rows are built.
        app = (CyriDorAppBase) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = (View) inflater.inflate(R.layout.dialog_booking_payment_payment_method, container, false);

        this.recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_payment_methods);

        this.closeButton = (Button) v.findViewById(R.id.button_close);
        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dismiss();
            }
        });

        this.customRecyclerAdapter = new CustomRecyclerAdapter(getActivity());

        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Zero durations make row inserts, changes, removals and moves appear at once instead of
        // animating.
        this.recyclerView.getItemAnimator().setAddDuration(0L);
        this.recyclerView.getItemAnimator().setChangeDuration(0L);
        this.recyclerView.getItemAnimator().setRemoveDuration(0L);
        this.recyclerView.getItemAnimator().setMoveDuration(0L);
        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setAdapter(this.customRecyclerAdapter);

        // Rows are added in the order cash, card, bill, which is the order they are listed. Each
        // block runs only when the manager reports that method for this account, so an account
        // with none of them gets an empty list.
        BaseAccount account = app.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();

        if(app.getPaymentMethodManager().hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.CASH, account))
        {
            this.customRecyclerAdapter.addItem(new PrimaryPaymentMethodItem(getString(R.string.payment_pay_with_cash), PaymentMethodManager.PaymentMethod.CASH));
        }

        if(app.getPaymentMethodManager().hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.CARD, account))
        {
            ProviderManager.ProviderListItem pli = app.getBookingManager().getProviderListItem();

            // Cards are looked up by the selected provider's dispatch id and card-pay processor,
            // the same pair that PrimaryPaymentMethodItem.onClick and the register dialog use.
            Collection<ClientCard> cards = app.getPaymentManager().getCardsForCompany(pli.mProvider.mDispatchId, pli.mCardPayProcessor);

            // With no saved card, a single generic card row is shown, and tapping it leads to
            // registration. With saved cards there is one row per card followed by an add-card
            // row, so two cards give three rows.
            if(cards.size() == 0)
            {
                this.customRecyclerAdapter.addItem(new PrimaryPaymentMethodItem(getString(R.string.payment_pay_with_card), PaymentMethodManager.PaymentMethod.CARD)
                {
                    @Override
                    public boolean shouldHide()
                    {
                        // The generic card row reports itself hidden whenever the booking manager
                        // says it has no payment type 20.
                        return !app.getBookingManager().hasPaymentType(20);
                    }
                });
            }
            else
            {
                for(ClientCard card : cards)
                {
                    this.customRecyclerAdapter.addItem(new CardItem(card));
                }

                this.customRecyclerAdapter.addItem(new AddCardItem(getString(R.string.Add_card)));
            }
        }

        if(app.getPaymentMethodManager().hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.BILL, account))
        {
            this.customRecyclerAdapter.addItem(new PrimaryPaymentMethodItem(getString(R.string.payment_billing), PaymentMethodManager.PaymentMethod.BILL));
        }

        // Called only after every row has been added, so each one is subscribed; onDestroy makes
        // the matching unsubscribeAll call.
        this.customRecyclerAdapter.subscribeAll();

        refresh();

        return v;
    }

    @Override
    public void onDestroy()
    {
        this.customRecyclerAdapter.unsubscribeAll();

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void refresh()
    {

    }

    /**
     * Base for the three row kinds: it carries a mutable title and hands the
     * payment_method_card_booking_type layout and PrimaryItemViewHolder to CustomItem, so all rows
     * share one look.
     */
    public abstract class PrimaryItem extends CustomRecyclerAdapter.CustomItem
    {
        private String title;

        public PrimaryItem(String title)
        {
            super(R.layout.payment_method_card_booking_type, PrimaryItemViewHolder.class);
            this.title = title;
        }

        public String getTitle()
        {
            return this.title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }
    }

    /**
     * Static, so it holds no fragment reference; it only renders a PrimaryItem and forwards taps
     * to it.
     */
    public static class PrimaryItemViewHolder extends CustomRecyclerAdapter.CustomItemViewHolder<PrimaryItem>
    {
        private CardView cardView;
        private View rightArrowView;
        private TextView titleText;

        public PrimaryItemViewHolder(View view)
        {
            super(view);

            this.cardView = (CardView) view.findViewById(R.id.view_card);
            this.rightArrowView = view.findViewById(R.id.booking_flow_card_right_arrow);
            this.titleText = (TextView) view.findViewById(R.id.text_booking_type_title);
        }

        private void setRightArrowVisibility(PrimaryItem ci)
        {
            // The arrow view is null-checked so a layout without it still binds. INVISIBLE rather
            // than GONE keeps the arrow's space, so titles line up whether or not a row is
            // clickable.
            if(this.rightArrowView != null)
            {
                if(ci.isClickable())
                {
                    this.rightArrowView.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.rightArrowView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected void bind(final PrimaryItem customItem)
        {
            this.titleText.setText(customItem.getTitle());

            setRightArrowVisibility(customItem);

            // The listener is replaced on every bind so a recycled holder always forwards to the
            // item it currently shows, and isClickable is checked again at tap time.
            this.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(customItem.isClickable())
                    {
                        customItem.onClick();
                    }
                }
            });
        }
    }

    /**
     * Row for a whole payment method rather than one specific card; used for cash, bill and the
     * generic card entry.
     */
    public class PrimaryPaymentMethodItem extends PrimaryItem
    {
        PaymentMethodManager.PaymentMethod paymentMethod;

        public PrimaryPaymentMethodItem(String title, PaymentMethodManager.PaymentMethod paymentMethod)
        {
            super(title);

            this.paymentMethod = paymentMethod;
        }

        @Override
        public void subscribe()
        {

        }

        @Override
        public void unsubscribe()
        {

        }

        @Override
        public void onClick()
        {
            ProviderManager.ProviderListItem pli = app.getBookingManager().getProviderListItem();

            // Only a CARD row with no saved cards for the provider leads to registration. CARD
            // with zero cards opens the register dialog, while CARD with one or more cards, CASH
            // or BILL is stored directly as the selection.
            boolean promptRegister = this.paymentMethod.equals(PaymentMethodManager.PaymentMethod.CARD) && app.getPaymentManager().getCardsForCompany(pli.mProvider.mDispatchId, pli.mCardPayProcessor).size() == 0;

            if(promptRegister)
            {
                PaymentRegisterCardDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "PaymentRegisterCardDialogFragment");
            }
            else
            {
                app.getPaymentMethodManager().getPaymentMethodSelectionHelper().setPaymentMethod(this.paymentMethod);
            }

            // Runs on both branches, so this list closes even when the register dialog opens on
            // top of it.
            dismiss();
        }

        @Override
        public boolean isClickable()
        {
            return true;
        }

        @Override
        public boolean shouldHide()
        {
            return false;
        }
    }

    public class CardItem extends PrimaryItem
    {
        private ClientCard clientCard;

        public CardItem(ClientCard clientCard)
        {
            // The card's masked number becomes the row title.
            super(clientCard.masked_number);

            this.clientCard = clientCard;
        }

        @Override
        public void subscribe()
        {

        }

        @Override
        public void unsubscribe()
        {

        }

        @Override
        public void onClick()
        {
            // Selects CARD together with this particular card, unlike PrimaryPaymentMethodItem,
            // which sets only the method.
            app.getPaymentMethodManager().getPaymentMethodSelectionHelper().setPaymentMethod(PaymentMethodManager.PaymentMethod.CARD, this.clientCard);

            dismiss();
        }

        @Override
        public boolean isClickable()
        {
            return true;
        }

        @Override
        public boolean shouldHide()
        {
            return false;
        }
    }

    public class AddCardItem extends PrimaryItem
    {
        public AddCardItem(String title)
        {
            super(title);
        }

        @Override
        public void subscribe()
        {

        }

        @Override
        public void unsubscribe()
        {

        }

        @Override
        public void onClick()
        {
            // Opens registration even when cards already exist, then closes this list; the
            // register dialog sets the selection itself on success.
            PaymentRegisterCardDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "PaymentRegisterCardDialogFragment");

            dismiss();
        }

        @Override
        public boolean isClickable()
        {
            return true;
        }

        @Override
        public boolean shouldHide()
        {
            return false;
        }
    }
}
