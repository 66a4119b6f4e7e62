/*
 * Guides the user through choosing how a booking is paid and, when asked, through registering a
 * card. The choice runs as a chain: booking type (personal or corporate), then an account with
 * optional reference, project and cost-code fields for corporate bookings, then a payment method
 * from a list built for that account. onCreateView reads the arguments, getViews binds views and
 * listeners, init seeds the three selection fields from the managers, and refresh redraws every
 * section from those fields. Each listener changes the selection state, saves the typed account
 * fields with saveReqFields, and then calls refresh. Card registration results arrive as
 * PaymentManager events while the fragment is subscribed, between onStart and onStop.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyridor.app.R;
import com.cyridor.app.adapter.AccountListAdapter;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.base.fragment.adapter.PaymentTypesRecyclerAdapter;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.payment.gateway.util.CardRegisterer;
import com.cyridor.app.payment.util.CardDateFormatWatcher;
import com.cyridor.app.payment.util.CardNumberFormatWatcher;
import com.cyridor.devicetracker.datatypes.BaseAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class BookingFlowPaymentDialogFragment extends BookingDialogFragment implements PaymentManager.PaymentManagerListener, PaymentTypesRecyclerAdapter.PaymentSelectionCallback {
    /**
     * Chosen from the button tags "0" and "1" in onBookingTypeClickListener, or set directly by
     * init when only one type is available or a previous choice is restored.
     */
    public enum BookingType {
        PERSONAL, CORPORATE
    }

    /**
     * Null until a payment row is tapped or init restores an earlier choice. Changing the booking
     * type or the account clears it, so the OK button stays hidden until a method is picked again.
     */
    private PaymentMethodManager.PaymentMethod selectedPaymentMethod;
    /**
     * Built in onCreateView from the processor, company and provider arguments; doRegisterCard
     * hands it the card form fields.
     */
    CardRegisterer mCardRegisterer;
    private PaymentMethodManager mPaymentMethodManager;
    private PaymentManager mPaymentManager;
    private CyriDorAppBase mApp;
    private Toast errorToast;
    /**
     * Copied from the arguments bundle in onCreateView, with defaults of -1 for company and
     * provider, 0 for processor and false for register. While register is true and CARD is
     * selected, the OK button opens the card form; handleRegisterSuccess turns it off.
     */
    private int processor;
    private int providerIdx;
    private int companyId;
    private boolean register;


    /**
     * The keys "register", "cid", "pidx" and "processor" must match the ones onCreateView reads
     * back. Passing them through setArguments keeps them available when the framework recreates
     * the fragment.
     */
    public static BookingFlowPaymentDialogFragment newInstance(boolean registerOnly, int companyId, int providerIdx, int processor){
        BookingFlowPaymentDialogFragment paymentDialog = new BookingFlowPaymentDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("register", registerOnly);
        args.putInt("cid", companyId);
        args.putInt("pidx", providerIdx);
        args.putInt("processor", processor);
        paymentDialog.setArguments(args);
        return paymentDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_booking_payment_deprecate, container, false);

        // The toolbar is looked up in the host activity's layout, not in rootView.
        mCustomToolbar = (CustomToolbar) getActivity().findViewById(R.id.toolbar);
        mApp = (CyriDorAppBase) getActivity().getApplicationContext();
        mPaymentMethodManager = mApp.getPaymentMethodManager();
        OvershootInterpolator mInterpolator = new OvershootInterpolator();
        mPaymentManager = mApp.getPaymentManager();

        // retrieve arguments
        register = getArguments().getBoolean("register", false);
        companyId = getArguments().getInt("cid", -1);
        providerIdx = getArguments().getInt("pidx", -1);
        processor = getArguments().getInt("processor", 0);
        // processor has to be read before getViews runs, because getViews asks the payment manager
        // whether this processor needs identification.
        mCardRegisterer = new CardRegisterer(processor, companyId, providerIdx, mPaymentManager, getActivity());
        // getViews must run first: init writes to views it binds (first section, account title,
        // account list), and refresh reads every section.
        getViews(rootView);
        init();
        refresh();

        return rootView;
    }

    /**
     * Holds the card form's inputs. getViews fills it, including the id spinner and id field only
     * when identification is required, and CardRegisterer reads it on submit.
     */
    private CardRegisterer.CardEditFields mCardEditFields = new CardRegisterer.CardEditFields();

    private EditText mReferenceEditText;
    private EditText mProjectEditText;
    private EditText mCostCodeEditText;

    // Content
    private LinearLayout mPaymentMethodSection;

    // -- first section
    private LinearLayout mFirstSection;
    private TextView mFirstSectionTitle;
    private Button mPersonalBookingButton;
    private Button mCorporateBookingButton;

    // -- second section
    private LinearLayout mSecondSection;
    private TextView mSecondSectionTitle;
    private TextView mAccountTitleTextView;
    private LinearLayout mReferenceLinearLayout, mProjectLinearLayout, mCostCodeLinearLayout;

    private AccountListAdapter mValidAccountsListAdapter;
    private ListView mValidAccountsListView;

    // -- third section
    private LinearLayout mThirdSection;
    private RecyclerView mPaymentTypesRecyclerView;
    private ArrayList<PaymentTypesRecyclerAdapter.PaymentTypeWrapper> mPaymentTypeWrappers;
    private PaymentTypesRecyclerAdapter mPaymentTypesRecyclerAdapter;

    // -- last section
    private Button mOkButton;
    private Button mCloseButton;

    // Credit card form section
    private LinearLayout mRegisterCardSection;
    private ToggleButton mTermsCheckBox;
    private TextView mTermsTextView;
    private Button mCancelButton;
    private Button mSubmitButton;

    /**
     * Maps keyed by account mId. They keep the reference, project and cost-code text per account,
     * so switching accounts and back restores each account's entries. init seeds them from the
     * booking manager, saveReqFields writes them, and refresh puts them back into the fields.
     */
    private HashMap<Integer, String> referenceMap = new HashMap<>();
    private HashMap<Integer, String> projectMap = new HashMap<>();
    private HashMap<Integer, String> costCodeMap = new HashMap<>();

    private CardView mCashBookingButtonCardView;

    private CardView mBillBookingButtonCardView;

    private CardView mCardBookingButtonCardView;

    /**
     * Needs mApp and processor already set, since it reads the valid accounts and the
     * identification requirement from the managers.
     */
    public void getViews(View rootView) {
        // First section
        mPaymentMethodSection = (LinearLayout) rootView.findViewById(R.id.paymentMethodSection);
        mFirstSection = (LinearLayout) rootView.findViewById(R.id.firstChoicePayment);
        mFirstSectionTitle = (TextView) rootView.findViewById(R.id.firstChoicePaymentTitle);
        mPersonalBookingButton = (Button) rootView.findViewById(R.id.individualBookingButton);
        mCorporateBookingButton = (Button) rootView.findViewById(R.id.corporateBookingButton);

        // click listeners
        mPersonalBookingButton.setOnClickListener(onBookingTypeClickListener);
        mCorporateBookingButton.setOnClickListener(onBookingTypeClickListener);

        // Second section
        mSecondSection = (LinearLayout) rootView.findViewById(R.id.secondChoicePayment);
        mSecondSectionTitle = (TextView) rootView.findViewById(R.id.secondChoicePaymentTitle);
        mAccountTitleTextView = (TextView) rootView.findViewById(R.id.secondChoicePaymentAccountTitle);
        mReferenceLinearLayout = (LinearLayout) rootView.findViewById(R.id.activity_payment_method_reference_linear_layout);
        mProjectLinearLayout = (LinearLayout) rootView.findViewById(R.id.activity_payment_method_project_linear_layout);
        mCostCodeLinearLayout = (LinearLayout) rootView.findViewById(R.id.activity_payment_method_cost_code_linear_layout);
        mReferenceEditText = (EditText) rootView.findViewById(R.id.activity_payment_method_reference_edit_text);
        mProjectEditText = (EditText) rootView.findViewById(R.id.activity_payment_method_project_exit_text);
        mCostCodeEditText = (EditText) rootView.findViewById(R.id.activity_payment_method_cost_code_exit_text);

        mValidAccountsListView = (ListView) rootView.findViewById(R.id.validAccountsListView);
        mValidAccountsListAdapter = new AccountListAdapter(getActivity());

        // click listeners
        mValidAccountsListView.setOnItemClickListener(onAccountClickListener);
        mValidAccountsListView.setAdapter(mValidAccountsListAdapter);
        mValidAccountsListAdapter.setBaseAccounts(mApp.getPaymentMethodManager().getValidAccounts());
        // The account list sits inside a scrolling parent. On touch down the parent is told not to
        // intercept, so the list scrolls by itself; on touch up interception is allowed again. The
        // event is always passed to the list and reported as consumed.
        mValidAccountsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });
        // Third section

        mThirdSection = (LinearLayout) rootView.findViewById(R.id.thirdChoicePayment);
        // Starts with an empty wrapper list, so the first non-empty list built by
        // updatePaymentMethodChoices is always pushed to the adapter. Taps on a row come back
        // through selectPaymentMethod, because this fragment is registered as the click callback.
        mPaymentTypesRecyclerView = (RecyclerView) rootView.findViewById(R.id.dialog_booking_payment_recycler);
        mPaymentTypesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPaymentTypesRecyclerView.setItemAnimator(new FadeInAnimator());
        mPaymentTypesRecyclerView.setHasFixedSize(false);
        mPaymentTypeWrappers = new ArrayList<>();
        mPaymentTypesRecyclerAdapter = new PaymentTypesRecyclerAdapter(getActivity());
        mPaymentTypesRecyclerAdapter.setPaymentMethodClickListener(this);
        mPaymentTypesRecyclerView.setAdapter(mPaymentTypesRecyclerAdapter);

        // Last section
        mOkButton = (Button) rootView.findViewById(R.id.dialog_booking_payment_ok_button);
        mCloseButton = (Button) rootView.findViewById(R.id.dialog_booking_payment_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Credit card form
        mRegisterCardSection = (LinearLayout) rootView.findViewById(R.id.cardRegisterSection);
        mCardEditFields.mCardNumberEditText = (EditText) rootView.findViewById(R.id.cardnumberEditText);
        mCardEditFields.mCardHolderEditText = (EditText) rootView.findViewById(R.id.cardholderEditText);
        mCardEditFields.mCardExpDateEditText = (EditText) rootView.findViewById(R.id.expdateEditText);
        mCardEditFields.mCardCVVEditText = (EditText) rootView.findViewById(R.id.cvvEditText);

        LinearLayout idCardLayout = (LinearLayout) rootView.findViewById(R.id.idCardLinearLayout);
        // The id type spinner and id number field are wired into the card fields only when the
        // processor requires identification. Otherwise they stay unassigned and their layout is
        // GONE.
        if (mApp.getPaymentManager().requiresIdentification(processor)) {
            Spinner cardTypeSpinner = (Spinner) rootView.findViewById(R.id.idCardTypeSpinner);
            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.id_cards_array, R.layout.spinner_item_id_card);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_id_card);
            cardTypeSpinner.setAdapter(arrayAdapter);

            mCardEditFields.mCardIdTypeSpinner = cardTypeSpinner;
            mCardEditFields.mCardIdEditText = (EditText) rootView.findViewById(R.id.idCardEditText);

            idCardLayout.setVisibility(View.VISIBLE);
        }
        else {
            idCardLayout.setVisibility(View.GONE);
        }

        // Watchers format the card number and expiry date as the user types.
        mCardEditFields.mCardNumberEditText.addTextChangedListener(new CardNumberFormatWatcher());
        mCardEditFields.mCardExpDateEditText.addTextChangedListener(new CardDateFormatWatcher());
        mTermsCheckBox = (ToggleButton) rootView.findViewById(R.id.paymentTermsCheckBox);
        mTermsTextView = (TextView) rootView.findViewById(R.id.paymentLicenseTextView);
        mTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins two string resources and adds the device language as a query, for example
                // "?lang=fr" on a French locale. The result opens through an ACTION_VIEW intent in
                // whichever app handles the URL.
                final String url = getResources().getString(R.string.cyridor_url) + getResources().getString(R.string.passenger_license_path) + "?lang=" + Locale.getDefault().getLanguage();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        mCancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        mSubmitButton = (Button) rootView.findViewById(R.id.submitButton);
        mCancelButton.setOnClickListener(onCardAddCancelClickListener);
        mSubmitButton.setOnClickListener(onCardAddSubmitClickListener);
        // End credit card form
    }

    /*
     * call this everytime something changes in the form to update the selection buttons and sections
	 */
    public void refresh() {
        // All highlights are cleared first, with -1 for the payment list, so only the current
        // state ends up marked.
        mPersonalBookingButton.setSelected(false);
        mCorporateBookingButton.setSelected(false);
        mPaymentTypesRecyclerAdapter.setSelected(-1);
        if (selectedBookingType != null) {
            switch (selectedBookingType) {
                case PERSONAL:
                    mPersonalBookingButton.setSelected(true);
                    break;
                case CORPORATE:
                    mCorporateBookingButton.setSelected(true);
                    break;
            }
        }

        if (selectedPaymentMethod != null) {
            // Passes the same numbers 0, 1 and 2 that updatePaymentMethodChoices and
            // selectPaymentMethod use as tags for CASH, CARD and BILL.
            switch (selectedPaymentMethod) {
                case CASH:
                    mPaymentTypesRecyclerAdapter.setSelected(0);
                    break;
                case CARD:
                    mPaymentTypesRecyclerAdapter.setSelected(1);
                    break;
                case BILL:
                    mPaymentTypesRecyclerAdapter.setSelected(2);
                    break;
            }
        }

        // Passes the current account, which may be null, so the list can mark it.
        mValidAccountsListAdapter.selectedBaseAccount(selectedAccount);

        // In a corporate booking with no account yet, only the account chooser shows: the extra
        // rows and the payment types stay hidden. Once an account is chosen, each extra row
        // follows that account's requirements. For example, an account that asks only for a
        // reference shows just the reference row.
        if (selectedBookingType == BookingType.CORPORATE) {
            if (selectedAccount == null) {
                mReferenceLinearLayout.setVisibility(View.GONE);
                mProjectLinearLayout.setVisibility(View.GONE);
                mCostCodeLinearLayout.setVisibility(View.GONE);
                mThirdSection.setVisibility(View.GONE);
            }
            mSecondSection.setVisibility(View.VISIBLE);
            if (selectedAccount != null) {
                // Only the rows the account requests show, holding the values saved for it.
                PaymentMethodManager.ExtraDataRequirements extraDataRequirements = PaymentMethodManager.ExtraDataRequirements.getRequirements(selectedAccount);
                mReferenceLinearLayout.setVisibility(extraDataRequirements.reference != null ? View.VISIBLE : View.GONE);
                mProjectLinearLayout.setVisibility(extraDataRequirements.project != null ? View.VISIBLE : View.GONE);
                mCostCodeLinearLayout.setVisibility(extraDataRequirements.costCode != null ? View.VISIBLE : View.GONE);
                mReferenceEditText.setText(referenceMap.get(selectedAccount.mId));
                mProjectEditText.setText(projectMap.get(selectedAccount.mId));
                mCostCodeEditText.setText(costCodeMap.get(selectedAccount.mId));
                mThirdSection.setVisibility(View.VISIBLE);
                updatePaymentMethodChoices();
            }
        } else if (selectedBookingType == BookingType.PERSONAL) {
            // Personal bookings never carry an account. Clearing it here also undoes the account
            // that init picks when there is a single account.
            selectedAccount = null;
            mSecondSection.setVisibility(View.GONE);
            mThirdSection.setVisibility(View.VISIBLE);
            updatePaymentMethodChoices();
        }

        // OK appears only when the selection is complete: corporate with an account, or personal
        // without one, and in both cases a payment method. For example, a corporate booking with
        // an account but no method keeps OK hidden.
        if (
                (selectedAccount != null && selectedBookingType == BookingType.CORPORATE)
                || (selectedAccount == null && selectedBookingType == BookingType.PERSONAL)) {
            if (selectedPaymentMethod != null) {
                // The runnable reads register and selectedPaymentMethod when it runs 200 ms later,
                // not when it is posted, so the label and click action follow the state at that
                // moment.
                Handler uiHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // In register mode with CARD chosen, OK opens the card form. Otherwise
                        // the label changes and the card-add action is taken off the button.
                        if (register && selectedPaymentMethod == PaymentMethodManager.PaymentMethod.CARD) {
                            mOkButton.setText(R.string.card_add);
                            mOkButton.setOnClickListener(onCardAddClickListener);
                        } else {
                            mOkButton.setText("OK");
                            mOkButton.setOnClickListener(null);
                        }
                        mOkButton.setVisibility(View.VISIBLE);
                    }
                };
                uiHandler.postDelayed(runnable, 200);
            } else {
                mOkButton.setVisibility(View.GONE);
            }
        } else {
            mOkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Together with selectedPaymentMethod, these fields are the whole selection state that refresh
     * draws from.
     */
    private BookingType selectedBookingType = null;
    private BaseAccount selectedAccount = null;

    /**
     * The view tag must be a numeric string: "0" means personal and "1" means corporate. Any other
     * number leaves bookingType null and changes nothing, and a non-numeric tag makes parseInt
     * throw.
     */
    private View.OnClickListener onBookingTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean selected = true;
            BookingType bookingType = null;
            int tag = Integer.parseInt((String)v.getTag());
            switch (tag) {
                case 0:
                    // personal
                    v.setSelected(selected);
                    bookingType = BookingType.PERSONAL;
                    selectedAccount = null;
                    break;
                case 1:
                    // corporate
                    v.setSelected(selected);
                    bookingType = BookingType.CORPORATE;
                    // With zero or one valid account, index 0 is chosen automatically and may be
                    // null. With more than one, the user must pick from the list.
                    if (!mPaymentMethodManager.hasMoreThanOneValidAccount()) {
                        selectedAccount = mPaymentMethodManager.getAccountWithIndex(0);
                    } else {
                        selectedAccount = null;
                    }
                    break;
            }
            // The booking type is applied only when it changes. The fields are saved under the old
            // account, the method is cleared, and the form is redrawn.
            if (bookingType != null && bookingType != selectedBookingType) {
                saveReqFields();
                selectedPaymentMethod = null;
                selectedBookingType = bookingType;
                refresh();
            }
        }
    };

    /**
     * Accounts are compared by reference, so tapping the selected account again does nothing.
     * saveReqFields runs before the switch so the typed text is stored under the old account's id.
     */
    private AdapterView.OnItemClickListener onAccountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseAccount baseAccount = mValidAccountsListAdapter.getBaseAccount(position);
            if (selectedAccount != baseAccount) {
                saveReqFields();
                selectedAccount = baseAccount;
                selectedPaymentMethod = null;
                refresh();
            }
        }
    };

    /**
     * Builds the rows in a fixed CASH, CARD, BILL order, tagged 0, 1 and 2, keeping only those the
     * manager allows for selectedAccount (null for personal). The adapter is replaced only when
     * the count or tag order differs. For example, old [0,1] and new [0,2] triggers an update,
     * while an identical list leaves the rows as they are.
     */
    public void updatePaymentMethodChoices() {
        mPaymentMethodManager.getPaymentMethodAmountForAccount(selectedAccount);
        ArrayList<PaymentTypesRecyclerAdapter.PaymentTypeWrapper> paymentMethods = new ArrayList<>();
        if (mPaymentMethodManager.hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.CASH, selectedAccount)) {
            paymentMethods.add(new PaymentTypesRecyclerAdapter.PaymentTypeWrapper(0, getActivity().getResources().getString(R.string.payment_pay_with_cash), getActivity().getResources().getString(R.string.icon_money)));
        }
        if (mPaymentMethodManager.hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.CARD, selectedAccount)) {
            paymentMethods.add(new PaymentTypesRecyclerAdapter.PaymentTypeWrapper(1, getActivity().getResources().getString(R.string.payment_pay_with_card), getActivity().getResources().getString(R.string.icon_money)));
        }
        if (mPaymentMethodManager.hasPaymentMethodForAccount(PaymentMethodManager.PaymentMethod.BILL, selectedAccount)) {
            paymentMethods.add(new PaymentTypesRecyclerAdapter.PaymentTypeWrapper(2, getActivity().getResources().getString(R.string.payment_billing), getActivity().getResources().getString(R.string.icon_money)));
        }

        boolean update = true;
        if (paymentMethods.size() == mPaymentTypeWrappers.size()) {
            update = false;
            for (int i = 0; i < mPaymentTypeWrappers.size(); i++) {
                if (paymentMethods.get(i).mTag != mPaymentTypeWrappers.get(i).mTag) {
                    update = true;
                }
            }
        }
        if (update) {
            mPaymentTypeWrappers = paymentMethods;
            mPaymentTypesRecyclerAdapter.setPaymentMethods(mPaymentTypeWrappers);
        }
    }

    /**
     * Does nothing without an account. Otherwise it stores the current text of all three fields,
     * visible or not, under the account's id. It must run before selectedAccount changes or
     * refresh rewrites the fields.
     */
    private void saveReqFields() {
        if (selectedAccount != null) {
            String r = mReferenceEditText.getText().toString();
            String p = mProjectEditText.getText().toString();
            String c = mCostCodeEditText.getText().toString();
            referenceMap.put(selectedAccount.mId, r);
            projectMap.put(selectedAccount.mId, p);
            costCodeMap.put(selectedAccount.mId, c);
        }
    }

    /**
     * Swaps the payment choice for the card form and hides OK. Earlier field errors are cleared
     * first.
     */
    public void showCardRegistration() {
        mCardEditFields.clearErrors();
        mPaymentMethodSection.setVisibility(View.GONE);
        mRegisterCardSection.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.GONE);
    }

    /**
     * Swaps back to the payment choice and makes OK visible again.
     */
    public void hideCardRegistration() {
        mRegisterCardSection.setVisibility(View.GONE);
        mPaymentMethodSection.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the selection state, then fills it in three steps. The booking type is fixed when
     * only one is available; with both, the first section shows for a choice. A single account is
     * selected automatically. Finally, a method remembered by the selection helper overrides both,
     * and an account remembered with it means corporate. For example, a remembered CARD with no
     * account gives PERSONAL with CARD, so refresh shows OK.
     */
    public void init() {
        selectedBookingType = null;
        selectedAccount = null;
        selectedPaymentMethod = null;
        boolean hasPersonalBooking = mPaymentMethodManager.hasPersonalBooking();
        boolean hasCorporateBooking = mPaymentMethodManager.hasCorporateBooking();

        if (hasPersonalBooking && hasCorporateBooking) {
            mFirstSection.setVisibility(View.VISIBLE);
        } else if (hasCorporateBooking){
            selectedBookingType = BookingType.CORPORATE;
        } else if (hasPersonalBooking) {
            selectedBookingType = BookingType.PERSONAL;
        }

        // With several accounts the list is shown. Otherwise the lone account is named by its
        // uppercased mCName, or by its mId when there is no name.
        if (mPaymentMethodManager.hasMoreThanOneValidAccount()) {
            mSecondSectionTitle.setText(getString(R.string.payment_choose_an_account).toUpperCase(Locale.US));
            mAccountTitleTextView.setVisibility(View.GONE);
            mValidAccountsListView.setVisibility(View.VISIBLE);
        } else {
            mSecondSectionTitle.setText(getString(R.string.payment_account).toUpperCase(Locale.US));
            mValidAccountsListView.setVisibility(View.GONE);
            BaseAccount baseAccount = mPaymentMethodManager.getAccountWithIndex(0);
            if (baseAccount != null) {
                mAccountTitleTextView.setVisibility(View.VISIBLE);
                if (baseAccount.mCName != null) {
                    mAccountTitleTextView.setText(baseAccount.mCName.toUpperCase(Locale.US));
                } else {
                    mAccountTitleTextView.setText(String.valueOf(baseAccount.mId));
                }
                selectedAccount = baseAccount;
            }
        }

        PaymentMethodManager.PaymentMethod method = mPaymentMethodManager.getPaymentMethodSelectionHelper().getPaymentMethod();
        BaseAccount baseAccount = mPaymentMethodManager.getPaymentMethodSelectionHelper().getAccount();
        if (method != null) {
            if (baseAccount != null) {
                selectedBookingType = BookingType.CORPORATE;
                selectedAccount = baseAccount;
            } else {
                selectedBookingType = BookingType.PERSONAL;
            }
            selectedPaymentMethod = method;
        }

        // Seeds the maps from the booking manager's reference, project and cost code so that
        // refresh shows them in the restored account's fields.
        if (selectedBookingType == BookingType.CORPORATE && selectedAccount != null) {
            referenceMap.put(selectedAccount.mId, mApp.getBookingManager().getReference());
            projectMap.put(selectedAccount.mId, mApp.getBookingManager().getProject());
            costCodeMap.put(selectedAccount.mId, mApp.getBookingManager().getCostCode());
        }
    }

    /**
     * The message view exists only after show(), so the centering is applied to the dialog
     * returned by show. The OK button has an empty handler and simply closes the dialog.
     */
    public void showAlertDialog(int messageId) {
        AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
        a.setMessage(getString(messageId));
        a.setTitle(null);
        a.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = a.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        alertDialog.show();
    }

    /**
     * Set as OK's action by refresh only in register mode with CARD selected.
     */
    public View.OnClickListener onCardAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCardRegistration();
        }
    };

    public View.OnClickListener onCardAddCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardRegistration();
        }
    };

    /**
     * Submits the card form through doRegisterCard.
     */
    public View.OnClickListener onCardAddSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doRegisterCard();
        }
    };

    public void handleRegisterSuccess() {
        // Kept before refresh() puts the selected account's saved values back into the fields.
        saveReqFields();
        // With register off, the next refresh labels OK as "OK" with no click action instead of
        // the card-add action. notifyDataSetChanged rebinds the payment rows.
        register = false;
        hideCardRegistration();
        mPaymentTypesRecyclerAdapter.notifyDataSetChanged();
        refresh();
    }

    public void handleRegisterFailure() {
        // Shows a fixed message with its text centered, the same way showAlertDialog does.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage("The registration failed")
                .setPositiveButton(android.R.string.yes, null)
                .show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        alertDialog.show();
    }

    /**
     * Without the terms accepted, only a toast appears and nothing is sent. Otherwise a progress
     * dialog shows and submit is disabled while the request runs. Both callbacks do nothing once
     * the fragment has no activity, and they do their UI work through runOnUiThread.
     */
    public void doRegisterCard() {
        if (!mTermsCheckBox.isChecked()) {
            showError(R.string.must_agree_to_the_license_agreement);
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.Submitting_ppp), true);
        mSubmitButton.setEnabled(false);
        mCardRegisterer.doRegisterCard(mCardEditFields, new PaymentManager.PaymentCallback() {
            @Override
            public void onFailure() {
                Activity activity = BookingFlowPaymentDialogFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.hide();
                            dialog.cancel();
                        }
                        // On failure, submit is re-enabled so the user can correct the card data
                        // and try again.
                        mSubmitButton.setEnabled(true);
                        showError(R.string.Failed);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // On success, only the progress dialog is closed. The form changes when
                // onPaymentManagerEvent receives EVENT_CARD_REGISTER_SUCCESS.
                Activity activity = BookingFlowPaymentDialogFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.hide();
                            dialog.cancel();
                        }
                    }
                });
            }
        });
    }

    /**
     * A single Toast is reused, so repeated errors replace the shown text instead of queueing new
     * toasts.
     */
    public void showError(int messageId) {
        if (errorToast == null) {
            errorToast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
        } else {
            errorToast.setText(messageId);
        }
        errorToast.show();
    }

    @Override
    public void onPaymentManagerEvent(int msg_id, Object data) {
        switch (msg_id) {
            case PaymentManager.EVENT_CARD_REGISTER_SUCCESS:
                // card registered
                handleRegisterSuccess();
                break;
            case PaymentManager.EVENT_CARD_REGISTER_FAILURE:
                // card registration failed
                handleRegisterFailure();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and unsubscribing in onStop pairs the calls, so events reach the
        // fragment only while it is started.
        mApp.getPaymentManager().subscribe(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mApp.getPaymentManager().unsubscribe(this);
    }

    @Override
    public void selectPaymentMethod(int tag) {
        PaymentMethodManager.PaymentMethod paymentMethod = null;
        switch (tag) {
            case 0:
                paymentMethod = PaymentMethodManager.PaymentMethod.CASH;
                break;
            case 1:
                paymentMethod = PaymentMethodManager.PaymentMethod.CARD;
                break;
            case 2:
                paymentMethod = PaymentMethodManager.PaymentMethod.BILL;
                break;
        }
        if (paymentMethod != null && paymentMethod != selectedPaymentMethod) {
            selectedPaymentMethod = paymentMethod;
            saveReqFields();
            refresh();
        }
    }
}
