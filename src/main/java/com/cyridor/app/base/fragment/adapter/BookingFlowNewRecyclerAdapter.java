/*
 * Drives the booking screen's list of cards. The adapter keeps every booking card in one list but
 * shows only those whose shouldShow() is true, so each position the RecyclerView asks about is
 * mapped onto that visible subset. Each card type's ordinal is its view type, and the enum builds
 * the matching holder. Binding hands the card to its holder, and the holder fills its views from
 * the app's booking, provider, payment and live managers rather than from the card. Adding,
 * removing and bulk calls also subscribe or unsubscribe cards, and most changes end in a full
 * notifyDataSetChanged.
 */
package com.cyridor.app.base.fragment.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.fragment.BookingFlowFragmentNew;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.ViewAnimators;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.common.data.payment.voucher.VoucherValue;
import com.cyridor.datatypes.RideFare;
import com.cyridor.datatypes.RideSlot;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.live.VehicleItem;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One adapter serves every card type: each inner holder class matches one card layout, and all of
 * them read shared state through mApp.
 */
public class BookingFlowNewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Application cast once in the constructor so the holders can reach the managers; the
     * Activity's application must be a CyriDorAppBase or the cast throws.
     */
    private CyriDorAppBase mApp;

    /**
     * Holds every registered card in insertion order, hidden ones included; adapter positions
     * refer only to the cards whose shouldShow() is true.
     */
    private ArrayList<BookingFlowFragmentNew.BookingCard> mBookingCards = new ArrayList<>();

    public BookingFlowNewRecyclerAdapter(Activity activity) {
        mApp = (CyriDorAppBase) activity.getApplication();
    }

    /**
     * Appends the card, subscribes it, then redraws the whole list, because a new card can change
     * the positions of every later visible card.
     */
    public void addBookingCard(BookingFlowFragmentNew.BookingCard card) {
        mBookingCards.add(card);
        card.subscribe();
        this.notifyDataSetChanged();
    }

    /**
     * Only visible, clickable cards count, so a hidden card or a display-only card with unmet
     * conditions never blocks this check; an empty list returns true.
     */
    public boolean areAllConditionsMet() {
        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            if (card.isClickable() && card.shouldShow() && !card.areConditionsMet())
                return false;
        }

        return true;
    }

    // Positions count only the cards that are currently shown
    public BookingFlowFragmentNew.BookingCard getBookingCardAtPosition(int position) {
        // Counts down over visible cards only: with cards [A shown, B hidden, C shown], position 1
        // starts at 2, A brings it to 1, B is skipped and C reaches 0 and is returned. A position
        // at or past the visible count returns null.
        int count = position + 1;

        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            if (!card.shouldShow())
                continue;

            count -= 1;

            if (count == 0)
                return card;
        }

        return null;
    }

    /**
     * Returns a new list, so callers can add or remove entries without touching the adapter's
     * list, though the card objects themselves are shared.
     */
    public List<BookingFlowFragmentNew.BookingCard> getDataset() {
        return new ArrayList<BookingFlowFragmentNew.BookingCard>(mBookingCards);
    }

    @Override
    public int getItemCount() {
        // Recomputed on every call from shouldShow(), so it changes as soon as a card's visibility
        // rule changes, even before notifyDataSetChanged runs.
        int count = 0;
        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            if (card.shouldShow()) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same countdown as getBookingCardAtPosition so that view type and bound card
        // always come from the same visible card; a position past the end gives -1.
        int count = position + 1;

        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            if (!card.shouldShow())
                continue;

            count -= 1;

            if (count == 0)
                return card.getCardType().ordinal();
        }

        return -1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only holders derived from ViewHolderBookingCard are bound; any other holder is left
        // untouched.
        BookingFlowFragmentNew.BookingCard card = getBookingCardAtPosition(position);

        if (viewHolder instanceof ViewHolderBookingCard)
            ((ViewHolderBookingCard) viewHolder).onBind(card);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view type must be an ordinal produced by getItemViewType, since it indexes straight
        // into the card type enum, which then builds the holder for that type.
        return BookingFlowFragmentNew.BookingCardType.values()[viewType].getViewHolder(this, viewGroup);
    }

    /**
     * Walks visible positions in order and returns the first whose conditions are unmet, or -1
     * when all are met. Unlike areAllConditionsMet, it does not skip non-clickable cards.
     */
    public int nextCardToFocus(boolean blink) {
        for (int i = 0; i < getItemCount(); ++i) {
            BookingFlowFragmentNew.BookingCard card = getBookingCardAtPosition(i);
            // getItemCount and getBookingCardAtPosition both filter on shouldShow(), so each index
            // in this loop maps to a card as long as visibility does not change during the loop.
            if (!card.areConditionsMet()) {
                if (blink)
                    card.blink();

                return i;
            }
        }

        return -1;
    }

    /**
     * Only the changed card has its showing flag brought into line with shouldShow(); it is
     * compared by identity, not equals.
     */
    public void notifyCardChanged(BookingFlowFragmentNew.BookingCard changedCard) {
        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            if (card == changedCard) {
                if (card.isShowing() != card.shouldShow())
                    card.setShowing(card.shouldShow());
            } else {
                card.isShowing();
            }
        }

        // A full refresh is used because a change of visibility shifts the positions of every card
        // after it.
        notifyDataSetChanged();
    }

    public void refreshVisible() {

    }

    /**
     * The card is unsubscribed even if it was not in the list, and the list is then redrawn.
     */
    public void removeBookingCard(BookingFlowFragmentNew.BookingCard card) {
        mBookingCards.remove(card);
        card.unsubscribe();
        notifyDataSetChanged();
    }

    /**
     * Subscribes every registered card, hidden ones included; each card is subscribed once more on
     * every call.
     */
    public void subscribeAll() {
        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            card.subscribe();
        }
    }

    /**
     * Mirrors subscribeAll over the same full list; the cards stay in the adapter and can be
     * subscribed again later.
     */
    public void unsubscribeAll() {
        for (BookingFlowFragmentNew.BookingCard card : mBookingCards) {
            card.unsubscribe();
        }
    }

    /**
     * Base for every card holder: wraps the CardView, the optional right arrow and the click gate,
     * while subclasses fill in the card's content in bind.
     */
    public abstract class ViewHolderBookingCard extends RecyclerView.ViewHolder {
        protected final View mRightArrowView;

        /**
         * Holder-level click gate that subclasses set; a click goes through only when both this
         * flag and the card's isClickable() are true.
         */
        protected boolean mClickable = true;
        protected CardView mCardView;

        public ViewHolderBookingCard(View v) {
            super(v);

            mCardView = (CardView) v.findViewById(R.id.cardview);
            mRightArrowView = v.findViewById(R.id.booking_flow_card_right_arrow);
        }

        protected abstract void bind(BookingFlowFragmentNew.BookingCard card);

        /**
         * The arrow is optional in the layouts; when it exists it is shown only if both flags
         * allow a click, and INVISIBLE keeps its space so the text does not shift.
         */
        private void setRightArrowVisibility(BookingFlowFragmentNew.BookingCard card) {
            if (mRightArrowView != null) {
                if (mClickable && card.isClickable()) {
                    mRightArrowView.setVisibility(View.VISIBLE);
                } else {
                    mRightArrowView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Loads the animation again on each call from the application context and plays it on the
         * card view, so focus can be drawn to a card.
         */
        public void blink() {
            Animation animation = AnimationUtils.loadAnimation(mApp, R.anim.blink);
            mCardView.startAnimation(animation);
        }

        /**
         * Runs on every bind, including when a recycled holder is reused for a new card, so the
         * click listener and the card's holder link are replaced each time.
         */
        public void onBind(final BookingFlowFragmentNew.BookingCard bookingCard) {
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both flags are read when the click happens, not when the listener is set, so
                    // a later bind that changes mClickable takes effect at once.
                    if (mClickable && bookingCard.isClickable())
                        bookingCard.onCardClick();
                }
            });

            // Links the card to this holder before the content is filled.
            bookingCard.setViewHolder(this);
            bind(bookingCard);
            // Must come after bind, because a subclass's bind may change mClickable (the extra
            // card does while loading) and the arrow has to reflect that.
            setRightArrowVisibility(bookingCard);
        }
    }

    public class ViewHolderRouteCard extends ViewHolderBookingCard {
        protected TextView pickupLocationTextView;
        protected TextView pickupLocationInfoTextView;
        protected TextView destinationLocationTextView;

        protected LinearLayout pickupLinearLayout;
        protected LinearLayout pickupInfoLinearLayout;
        protected LinearLayout destinationLinearLayout;
        protected View unsetDestinationButton;

        public ViewHolderRouteCard(View v) {
            super(v);

            pickupLocationTextView = (TextView) v.findViewById(R.id.booking_flow_card_route_text_view_pickup_location);
            pickupLocationInfoTextView = (TextView) v.findViewById(R.id.booking_flow_card_route_text_view_pickup_location_info);
            destinationLocationTextView = (TextView) v.findViewById(R.id.booking_flow_card_route_text_view_destination_location);

            pickupLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_route_pickup);
            pickupInfoLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_route_pickup_information);
            destinationLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_route_destination);
            unsetDestinationButton = v.findViewById(R.id.booking_flow_card_route_unset_destination);
            unsetDestinationButton = v.findViewById(R.id.booking_flow_card_route_unset_destination);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // This holder is only created for the route card type, so the cast relies on the enum
            // mapping each card type to its holder.
            final BookingFlowFragmentNew.BookingCardRoute routeCard = (BookingFlowFragmentNew.BookingCardRoute) card;

            // The text comes from the booking manager's ride points, not from the card, so a
            // rebind always shows the current pickup and destination.
            String pickup = mApp.getBookingManager().getRidePointFrom().stringifyLocal();
            String pickupInfo = mApp.getBookingManager().getPickupInfo();
            String destination = mApp.getBookingManager().getRidePointTo().stringifyLocal();

            // An empty or null pickup shows a prompt instead of a blank line.
            if (pickup == null || pickup.equals(""))
                pickup = mApp.getString(R.string.Set_pickup);

            if (pickupInfo == null || pickupInfo.equals("")) {
                pickupInfo = "";
            }

            // With no destination the clear button is hidden, since there is nothing to clear; it
            // reappears once a destination string exists.
            if (destination == null || destination.equals("")) {
                destination = mApp.getString(R.string.Set_destination);
                unsetDestinationButton.setVisibility(View.GONE);
            } else {
                unsetDestinationButton.setVisibility(View.VISIBLE);
            }

            pickupLocationTextView.setText(pickup);
            pickupLocationInfoTextView.setText(pickupInfo);
            destinationLocationTextView.setText(destination);

            pickupLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeCard.onPickupClick();
                }
            });

            pickupInfoLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeCard.onPickupInfoClick();
                }
            });

            destinationLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    routeCard.onDropoffClick();
                }
            });

            unsetDestinationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the destination in the booking manager; this holder does not rebind
                    // or notify the adapter itself.
                    mApp.getBookingManager().setRidePointTo(null);
                }
            });
        }
    }

    public class ViewHolderTimeCard extends ViewHolderBookingCard {
        protected TextView timeTextView;
        protected TextView dateTextView;

        public ViewHolderTimeCard(View v) {
            super(v);

            timeTextView = (TextView) v.findViewById(R.id.booking_flow_card_text_view_time);
            dateTextView = (TextView) v.findViewById(R.id.booking_flow_card_text_view_date);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // A booking set for later shows the chosen time and date formatted from the booking's
            // timestamp in milliseconds.
            if (mApp.getBookingManager().isLater()) {
                timeTextView.setText(TimeFormatter.jobWhenStringTime(mApp.getBookingManager().getWhen().getTimeInMillis()));
                dateTextView.setText(TimeFormatter.jobWhenStringDate(mApp.getBookingManager().getWhen().getTimeInMillis()));
            } else {
                if (CyriDorAppSettings.isAsapDisabled) {
                    timeTextView.setText(mApp.getString(R.string.Set_date_and_time));
                    dateTextView.setText("");
                } else {
                    timeTextView.setText(mApp.getString(R.string.As_soon_as_possible));
                    dateTextView.setText("");
                }
                // Runs after the branch above and overwrites it, so with a vehicle chosen the card
                // reads as soon as possible even when immediate booking is disabled.
                if (mApp.getBookingManager().getSelectedVehicle() != null) {
                    timeTextView.setText(mApp.getString(R.string.As_soon_as_possible));
                    dateTextView.setText("");
                }
            }
        }
    }

    public class ViewHolderExtraCard extends ViewHolderBookingCard {
        protected TextView vehicleTypeTextView;

        protected TextView passengerCountTextView;
        protected TextView bagCountTextView;
        protected TextView wheelchairCountTextView;

        protected FrameLayout loadingFrameLayout;
        protected ProgressBar loadingProgressBar;

        protected LinearLayout contentLinearLayout;

        public ViewHolderExtraCard(View v) {
            super(v);

            vehicleTypeTextView = (TextView) v.findViewById(R.id.booking_flow_card_extra_text_view_vehicle_type);

            passengerCountTextView = (TextView) v.findViewById(R.id.booking_flow_card_extra_text_view_passenger_count);
            bagCountTextView = (TextView) v.findViewById(R.id.booking_flow_card_extra_text_view_bag_count);
            wheelchairCountTextView = (TextView) v.findViewById(R.id.booking_flow_card_extra_text_view_wheelchair_count);

            loadingFrameLayout = (FrameLayout) v.findViewById(R.id.booking_flow_card_extra_frame_layout_loading);
            loadingProgressBar = (ProgressBar) v.findViewById(R.id.booking_flow_card_extra_progress_bar_loading);

            contentLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_extra_linear_layout_content);

            // Tints the loading spinner with a fixed colour, applied once when the holder is
            // created.
            loadingProgressBar.getIndeterminateDrawable().setColorFilter(0xffDEDEDE, PorterDuff.Mode.SRC_IN);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // While vehicle capacities load, clicks are blocked and the content is made invisible
            // instead of gone, so the card keeps its height under the spinner.
            if (mApp.getProviderManager().getProviderCapacities().isLoading()) {
                mClickable = false;
                loadingFrameLayout.setVisibility(View.VISIBLE);
                contentLinearLayout.setVisibility(View.INVISIBLE);
            } else {
                mClickable = true;
                loadingFrameLayout.setVisibility(View.INVISIBLE);
                contentLinearLayout.setVisibility(View.VISIBLE);
            }

            // An empty list of vehicle types shows the no-vehicles message whether or not a type
            // was chosen before.
            if (mApp.getProviderManager().getProviderCapacities().vehicleTypeWrappers.size() == 0) {
                vehicleTypeTextView.setText(mApp.getString(R.string.No_vehicles_available));
            } else {
                if (mApp.getBookingManager().getVehicleType() != null) {
                    vehicleTypeTextView.setText(mApp.getBookingManager().getVehicleType().name);
                } else {
                    vehicleTypeTextView.setText(mApp.getString(R.string.Select_vehicle));
                }
            }

            passengerCountTextView.setText(Integer.toString(mApp.getBookingManager().getPassengers()));
            bagCountTextView.setText(Integer.toString(mApp.getBookingManager().getBags()));
            wheelchairCountTextView.setText(Integer.toString(mApp.getBookingManager().getWheelchairs()));
        }
    }

    public class ViewHolderCompanyCard extends ViewHolderBookingCard {
        protected TextView companyTextView;

        protected LinearLayout contentLinearLayout;
        protected TextView estimatedArrivalTextView;
        protected View estimatedArrivalView;


        public ViewHolderCompanyCard(View v) {
            super(v);

            companyTextView = (TextView) v.findViewById(R.id.booking_flow_card_company);

            contentLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_company_frame_layout_content);

            estimatedArrivalTextView = (TextView) v.findViewById(R.id.booking_flow_card_company_content_estimated_arrival_text);
            estimatedArrivalView = v.findViewById(R.id.booking_flow_card_company_content_estimated_arrival_layout);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // The provider is looked up by the booking's provider id; a null result, whether no id
            // is set or it matches no listed provider, shows the selection prompt and hides the
            // arrival time.
            ProviderManager.ProviderListItem item = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (item == null) {
                companyTextView.setText(mApp.getString(R.string.Select_Taxi_company));
                estimatedArrivalView.setVisibility(View.GONE);
            } else {
                if (CyriDorAppSettings.brandedProviderIdx == 47264) {
                    // Branded build shows a fixed name for its own provider
                    if (item.mProvider.mIdx == 47264) {
                        companyTextView.setText("Branded Taxi");
                    } else {
                        companyTextView.setText(item.mProvider.mName);
                    }
                } else {
                    companyTextView.setText(item.mProvider.mName);
                }

                RideSlot slot = item.mSlot;

                if (slot != null) {
                    // The slot time minus the list's reference time, divided by 1000 and clamped
                    // at zero: 90000 gives 90, while a slot already past gives 0 rather than a
                    // negative duration.
                    int arrival = Math.max((int) ((slot.mEwhen - mApp.getProviderManager().getProviderList().getReferenceTime()) / 1000), 0);
                    estimatedArrivalTextView.setText(TimeFormatter.durationToString(arrival));
                    estimatedArrivalView.setVisibility(View.VISIBLE);
                } else {
                    estimatedArrivalView.setVisibility(View.GONE);
                }
            }
        }
    }

    public class ViewHolderRequirementsCard extends ViewHolderBookingCard {
        protected View flightNumberFromView;
        protected TextView flightNumberFromTextView;

        protected View flightNumberToView;
        protected TextView flightNumberToTextView;

        public ViewHolderRequirementsCard(View v) {
            super(v);

            flightNumberFromView = v.findViewById(R.id.booking_flow_card_requirements_content_flight_number_from);
            flightNumberFromTextView = (TextView) v.findViewById(R.id.booking_flow_card_requirements_flight_number_from_text_view);

            flightNumberToView = v.findViewById(R.id.booking_flow_card_requirements_content_flight_number_to);
            flightNumberToTextView = (TextView) v.findViewById(R.id.booking_flow_card_requirements_flight_number_to_text_view);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // Each flight-number row is shown only when the card says that leg needs one, and GONE
            // removes the row's space when it does not.
            BookingFlowFragmentNew.BookingCardRequirements requirementsCard = (BookingFlowFragmentNew.BookingCardRequirements) card;

            flightNumberFromView.setVisibility(requirementsCard.requiresFlightFrom() ? View.VISIBLE : View.GONE);
            flightNumberToView.setVisibility(requirementsCard.requiresFlightTo() ? View.VISIBLE : View.GONE);

            String flightNumberFrom = mApp.getBookingManager().getFlightNumberFrom();

            // Only null falls back to the prompt; an empty string set in the booking manager is
            // shown as an empty line.
            if (flightNumberFrom != null) {
                flightNumberFromTextView.setText(flightNumberFrom);
            } else {
                flightNumberFromTextView.setText(mApp.getString(R.string.enter_flight_number));
            }

            String flightNumberTo = mApp.getBookingManager().getFlightNumberTo();

            if (flightNumberTo != null) {
                flightNumberToTextView.setText(flightNumberTo);
            } else {
                flightNumberToTextView.setText(mApp.getString(R.string.enter_flight_number));
            }
        }
    }

    public class ViewHolderPaymentCard extends ViewHolderBookingCard {
        protected TextView paymentMethodTextView;

        protected TextView paymentMethodDetailsTextView;

        public ViewHolderPaymentCard(View v) {
            super(v);

            paymentMethodTextView = (TextView) v.findViewById(R.id.booking_flow_card_payment_text_view_payment_method);

            paymentMethodDetailsTextView = (TextView) v.findViewById(R.id.booking_flow_card_payment_text_view_payment_method_details);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // Collects the detail lines, each extra item added after a newline, and sets them on
            // the text view once at the end.
            StringBuilder paymentMethodDetailsBuilder = new StringBuilder();

            PaymentMethodManager.PaymentMethod paymentMethod = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod();

            if (paymentMethod == PaymentMethodManager.PaymentMethod.BILL) {
                paymentMethodTextView.setText(mApp.getString(R.string.payment_bill_account));
            } else if (paymentMethod == PaymentMethodManager.PaymentMethod.CARD) {
                paymentMethodTextView.setText(mApp.getString(R.string.payment_pay_with_card));

                ProviderManager.ProviderListItem item = mApp.getBookingManager().getProviderListItem();

                // Starts with the no-card message, which stays only when no card is stored for the
                // selected provider's dispatch id and card processor.
                String cardNumber = mApp.getString(R.string.card_no_card_registered);
                int cardsSize = mApp.getPaymentManager().getCardsForCompany(item.mProvider.mDispatchId, item.mCardPayProcessor).size();

                // With cards stored, the selected card's masked number is shown, or nothing if no
                // card is selected yet.
                if (cardsSize > 0) {
                    ClientCard clientCard = (ClientCard) mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getExtra();

                    if (clientCard != null) {
                        cardNumber = clientCard.masked_number;
                    } else {
                        cardNumber = "";
                    }
                }

                paymentMethodDetailsBuilder.append(cardNumber);
            } else if (paymentMethod == PaymentMethodManager.PaymentMethod.CASH) {
                paymentMethodTextView.setText(mApp.getString(R.string.payment_pay_with_cash));
            } else {
                paymentMethodTextView.setText(mApp.getString(R.string.payment_select_payment_method));
            }

            BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();

            if (account != null) {
                // Account details follow the payment line: the account name, then reference,
                // project and cost code, each only when it is non-empty.
                paymentMethodDetailsBuilder.append("\n" + account.mCName);

                if (mApp.getBookingManager().getReference() != null && mApp.getBookingManager().getReference().length() > 0)
                    paymentMethodDetailsBuilder.append("\n" + mApp.getString(R.string._acc_extra_reference) + ": " + mApp.getBookingManager().getReference());


                if (mApp.getBookingManager().getProject() != null && mApp.getBookingManager().getProject().length() > 0)
                    paymentMethodDetailsBuilder.append("\n" + mApp.getString(R.string._acc_extra_project) + ": " + mApp.getBookingManager().getProject());

                if (mApp.getBookingManager().getCostCode() != null && mApp.getBookingManager().getCostCode().length() > 0)
                    paymentMethodDetailsBuilder.append("\n" + mApp.getString(R.string._acc_cost_code) + ": " + mApp.getBookingManager().getCostCode());
            }


            // The e-ticket line is added whether or not an account is set, with the code shown in
            // quotes.
            if (mApp.getBookingManager().getEticketCode() != null && mApp.getBookingManager().getEticketCode().length() > 0) {
                paymentMethodDetailsBuilder.append("\n" + mApp.getString(R.string.E_ticket) + " '" + mApp.getBookingManager().getEticketCode() + "'");
            }

            Voucher voucher = mApp.getBookingManager().getSelectedVoucher();

            if (voucher != null) {
                paymentMethodDetailsBuilder.append("\n" + mApp.getString(R.string.Promo_code) + ": " + voucher.label + " (");

                VoucherValue voucherValue = voucher.value;

                // A zero discount rate means the voucher is shown as a fixed amount with its
                // currency; any other rate is shown as a percentage.
                if (voucherValue.discount_rate == 0) {
                    paymentMethodDetailsBuilder.append(PriceFormatter.formatAmountOptionalDeciamal(voucherValue.fixed_amount));
                    // Upper-casing with Locale.US keeps currency codes the same under any device
                    // locale, where some languages change how letters are cased.
                    paymentMethodDetailsBuilder.append(" " + voucher.value.currency.toUpperCase(Locale.US));
                } else {
                    // The rate is divided by ten and floored before the percent sign: a rate of
                    // 155 gives 15.5, floored to 15, so the line reads 15%.
                    paymentMethodDetailsBuilder.append(String.format("%d", (int) Math.floor(((double) voucher.value.discount_rate) / 10.0)) + "%");
                }

                paymentMethodDetailsBuilder.append(")");
            }


            paymentMethodDetailsTextView.setText(paymentMethodDetailsBuilder.toString());
        }
    }

    public class ViewHolderInfoCard extends ViewHolderBookingCard {
        protected TextView infoEditTextView;

        public ViewHolderInfoCard(View v) {
            super(v);

            infoEditTextView = (TextView) v.findViewById(R.id.booking_flow_card_info_text);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // Whitespace-only text counts as empty and shows the prompt, but non-empty text is
            // shown untrimmed, as the booking manager holds it.
            if (mApp.getBookingManager().getInfo() == null || mApp.getBookingManager().getInfo().trim().length() <= 0) {
                infoEditTextView.setText(mApp.getString(R.string.enter_information));
            } else {
                infoEditTextView.setText(mApp.getBookingManager().getInfo());
            }

        }
    }

    public class ViewHolderRideShareCard extends ViewHolderBookingCard {
        protected TextView isEnabledTextView;

        public ViewHolderRideShareCard(View v) {
            super(v);

            isEnabledTextView = (TextView) v.findViewById(R.id.booking_flow_card_rideshare_is_enabled);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // Ride sharing counts as enabled whenever the booking holds any shared-ride extras
            // object, whatever it contains.
            if (mApp.getBookingManager().getSharedRideExtras() == null) {
                isEnabledTextView.setText(mApp.getString(R.string.Disabled));
            } else {
                isEnabledTextView.setText(mApp.getString(R.string.Enabled));
            }
        }
    }

    public class ViewHolderSelectedVehicle extends ViewHolderBookingCard {
        private TextView vehicleIdTextView;
        private TextView callSignTextView;
        private TextView capacityTextView;
        private ImageView vehicleImageView;
        private ImageView driverImageView;

        private FrameLayout driverFrameLayout;

        public ViewHolderSelectedVehicle(View v) {
            super(v);

            vehicleIdTextView = (TextView) v.findViewById(R.id.booking_flow_card_selected_vehicle_text_view_vehicle_id);
            callSignTextView = (TextView) v.findViewById(R.id.booking_flow_card_selected_vehicle_text_view_callsign);
            capacityTextView = (TextView) v.findViewById(R.id.booking_flow_card_selected_vehicle_text_view_capacity);
            vehicleImageView = (ImageView) v.findViewById(R.id.booking_flow_card_selected_vehicle_image_view_vehicle);
            driverImageView = (ImageView) v.findViewById(R.id.booking_flow_card_selected_vehicle_image_view_driver);

            driverFrameLayout = (FrameLayout) v.findViewById(R.id.booking_flow_card_selected_vehicle_frame_layout_driver);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // With no selected vehicle the bind does nothing at all, so every view keeps whatever
            // it last showed.
            VehicleItem vehicleItem = mApp.getBookingManager().getSelectedVehicle();

            if (vehicleItem != null) {
                JSONObject tags = vehicleItem.vehicleInfo.mTags;
                // optInt gives 0 for a missing or non-numeric tag, which hides the capacity line
                // below.
                int capacity = tags.optInt("capacity");
                String vtype = tags.optString("type");
                String vcolor = tags.optString("color");

                VehicleInfoMap.CompanyInfo companyInfo = mApp.getLiveManager().getCompanyInfo(vehicleItem.vehicleInfo.mCompanyId);

                VehicleInfoMap.getCompanyName(vehicleItem.vehicleInfo, null, companyInfo);

                String vnum = "#" + vehicleItem.vehicleInfo.mNum;

                String csign = vehicleItem.vehicleInfo.mCallsign;

                String capacityString = null;

                // Only a positive capacity builds the line that reports the seat count; zero or
                // negative hides the view.
                if (capacity > 0)
                    capacityString = Integer.toString(capacity);

                if (capacityString != null) {
                    capacityString = mApp.getString(R.string.Has_seats_for) + " " + capacityString + " " + mApp.getString(R.string.people);
                    capacityTextView.setText(capacityString);
                    capacityTextView.setVisibility(View.VISIBLE);
                } else {
                    capacityTextView.setVisibility(View.GONE);
                }

                // optString returns an empty string rather than null for a missing tag, so the
                // image lookup runs with whatever type and colour strings the tags hold.
                if ((vtype != null) && (vcolor != null)) {
                    LiveImageSource.BitmapPack bitmapPack = mApp.getLiveManager().getImageSource().getBitmapPack(vtype, vcolor);
                    vehicleImageView.setImageBitmap(bitmapPack.mFull);
                }

                vehicleIdTextView.setText(vnum);

                if (csign != null) {
                    callSignTextView.setText(csign);
                    callSignTextView.setVisibility(View.VISIBLE);
                } else {
                    callSignTextView.setVisibility(View.GONE);
                }

                // The driver frame is hidden first and is shown only after the avatar image has
                // loaded; any failure leaves it hidden.
                if (CyriDorAppSettings.driverPicturesEnabled) {
                    driverFrameLayout.setVisibility(View.INVISIBLE);

                    mApp.getBookerManager().getDriverAvatar(vehicleItem.vehicleInfo.mUid, new BookerManager.DriverResponseHandler() {
                        @Override
                        public void onGetDriverSuccess(PubDriverInfo pubDriverInfo) {

                        }

                        @Override
                        public void onGetDriverFail(int errorCode) {
                            driverFrameLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onGetDriverAvatarFail(int errorCode) {
                            driverFrameLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onGetDriverAvatarSuccess(String url) {
                            // The avatar path is joined to the configured base URL; a null or
                            // empty path leaves the frame hidden.
                            if (url != null && url.length() > 0) {
                                url = CyriDorAppSettings.driverAvatarBaseURL + url;
                                ImageLoader.getInstance().displayImage(url, driverImageView, mApp.getInterfaceManager().getDisplayImageOptions(), new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                        // The reveal animator receives 0.9 and 1.0, and a
                                        // decelerating interpolator slows it toward the end.
                                        ValueAnimator animator = ViewAnimators.getDriverPictureAnimator(driverFrameLayout, 0.9f, 1.0f);
                                        animator.setInterpolator(new DecelerateInterpolator());

                                        animator.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                                // The frame becomes visible only when the animation
                                                // starts, after the 100 ms delay, so it does not
                                                // appear before the animation begins.
                                                driverFrameLayout.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {

                                            }
                                        });

                                        // Plays over 500 ms after a 100 ms start delay.
                                        animator.setDuration(500);
                                        animator.setStartDelay(100);
                                        animator.start();
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });
                            }
                        }
                    });
                } else {
                    driverFrameLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public class ViewHolderEstimatedPriceCard extends ViewHolderBookingCard {
        protected TextView titleTextView;
        protected TextView priceTextView;

        protected FrameLayout loadingFrameLayout;
        protected ProgressBar loadingProgressBar;
        protected LinearLayout contentLinearLayout;

        public ViewHolderEstimatedPriceCard(View v) {
            super(v);

            titleTextView = (TextView) v.findViewById(R.id.booking_flow_card_estimated_price_title);
            priceTextView = (TextView) v.findViewById(R.id.booking_flow_card_estimated_price_price);

            loadingFrameLayout = (FrameLayout) v.findViewById(R.id.booking_flow_card_estimated_price_frame_layout_loading);
            loadingProgressBar = (ProgressBar) v.findViewById(R.id.booking_flow_card_estimated_price_progress_bar_loading);

            contentLinearLayout = (LinearLayout) v.findViewById(R.id.booking_flow_card_estimated_price_frame_layout_content);

            // This card never takes clicks: the flag is set once here, bind never resets it, so
            // the arrow stays hidden and onCardClick is never called from the view.
            mClickable = false;

            loadingProgressBar.getIndeterminateDrawable().setColorFilter(0xffDEDEDE, PorterDuff.Mode.SRC_IN);
        }

        public void bind(final BookingFlowFragmentNew.BookingCard card) {
            // Status 1 means the provider list or route is still loading
            if (mApp.getProviderManager().getProviderList().getStatus() == ProviderManager.ProviderList.STATUS_LOADING ||
                    mApp.getProviderManager().getProviderCapacities().isLoading() ||
                    (mApp.getBookingManager().getRidePointTo().getLocation() != null && mApp.getBookingManager().getRouteUpdater().getRouteState() == RouteUpdater.STATE_UPDATING)) {
                loadingFrameLayout.setVisibility(View.VISIBLE);
                contentLinearLayout.setVisibility(View.INVISIBLE);
            } else {
                loadingFrameLayout.setVisibility(View.INVISIBLE);
                contentLinearLayout.setVisibility(View.VISIBLE);
            }

            // Holds at most one voucher, the booking's selected one, and drives both the discount
            // and the choice of title.
            List<Voucher> vouchers = new ArrayList<>();
            if (mApp.getBookingManager().getSelectedVoucher() != null) {
                vouchers.add(mApp.getBookingManager().getSelectedVoucher());
            }

            ProviderManager.ProviderListItem item = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (item != null) {
                RideFare fare = item.mFare;

                if (fare != null && !CyriDorAppSettings.hidePriceBeforeBooking) {
                    // The price is scaled by 1000 into a long, so the voucher arithmetic works on
                    // whole numbers and anything beyond three decimals is cut off.
                    long discounted = (long) (fare.mPrice * 1000.0F);

                    // Each voucher's amount is worked out against the price left after earlier
                    // vouchers: a 12.5 fare becomes 12500, and a voucher amount of 2000 leaves
                    // 10500.
                    for (Voucher v : vouchers) {
                        long amount = VoucherValue.getAmount(discounted, v.value);
                        discounted = discounted - amount;
                    }

                    // A discount larger than the fare is clamped so the card never shows a
                    // negative price.
                    if (discounted < 0) {
                        discounted = 0;
                    }

                    String subsClean = "";

                    // Divides back by 1000 and prints two decimals after an empty prefix: 10500
                    // prints as a space, the fare's currency, then 10.50.
                    priceTextView.setText(String.format("%s %s %.2f", subsClean, item.mFare.mCurrency, ((float) discounted) / 1000.0f));
                } else {
                    priceTextView.setText("N/A");
                }
            } else {
                priceTextView.setText("N/A");
            }

            // The discount title is chosen whenever a voucher is selected, even when the price
            // itself reads N/A.
            titleTextView.setText(vouchers.size() > 0 ? R.string.Estimated_price_with_discount : R.string.estimated_price);
        }
    }
}
