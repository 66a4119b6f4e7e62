/*
 * Collects card details in a dialog, registers the card through CardRegisterer for the provider
 * chosen in the booking manager, and on success makes a card the selected payment. onCreateView
 * builds the registerer, binds the inputs into a shared CardEditFields object and wires the
 * buttons. Submit goes through doRegisterCard, which needs the terms toggle on, shows a progress
 * dialog and waits for the PaymentCallback. A scan button launches card.io, and onActivityResult
 * copies the scanned number and expiry into the same fields. Identification inputs are shown and
 * bound only when the payment manager says the processor requires them.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.app.payment.gateway.util.CardRegisterer;
import com.cyridor.app.payment.util.CardDateFormatWatcher;
import com.cyridor.app.payment.util.CardNumberFormatWatcher;
import com.cyridor.common.cardpay.ClientCard;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.List;
import java.util.Locale;

public class PaymentRegisterCardDialogFragment extends BookingDialogFragment
{
    /**
     * Tags the card.io launch so onActivityResult reacts only to that result.
     */
    private final static int REQUEST_CODE_SCAN_CARD = 1;

    private Button closeButton;

    private Button mCancelButton;
    private Button mSubmitButton;
    private Button scanCardButton;

    private TextView mTermsTextView;
    private ToggleButton mTermsCheckBox;
    private Toast errorToast;

    private CardRegisterer mCardRegisterer;
    /**
     * Created with the fragment but holds no views until onCreateView fills it; both
     * doRegisterCard and onActivityResult work through the edit texts it holds.
     */
    private CardRegisterer.CardEditFields mCardEditFields = new CardRegisterer.CardEditFields();

    private CyriDorAppBase app;

    public static PaymentRegisterCardDialogFragment newInstance()
    {
        PaymentRegisterCardDialogFragment customBuilder = new PaymentRegisterCardDialogFragment();
        Bundle args = new Bundle();
        customBuilder.setArguments(args);
        return customBuilder;
    }

    private void scanCard()
    {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        // Asks card.io to capture the expiry date as well, which onActivityResult then formats
        // into the date field.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);

        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CARD);
    }

    public void doRegisterCard()
    {
        // With the terms toggle off, the only effect is an error toast; nothing is sent.
        if(!mTermsCheckBox.isChecked())
        {
            showError(R.string.must_agree_to_the_license_agreement);
            return;
        }

        // The progress dialog is indeterminate. Submit is disabled so another tap can't start a
        // second registration while one is pending, and only the failure path enables it again.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.Submitting_ppp), true);
        mSubmitButton.setEnabled(false);

        mCardRegisterer.doRegisterCard(this.mCardEditFields,
                new PaymentManager.PaymentCallback()
                {
                    @Override
                    public void onFailure()
                    {
                        // The callback may fire after the fragment is detached, when getActivity
                        // returns null; the failure is then dropped without touching any views.
                        final Activity activity = getActivity();
                        if(activity == null)
                        {
                            return;
                        }
                        // View work is posted with runOnUiThread so it happens on the main thread,
                        // whichever thread delivers the callback.
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if(dialog.isShowing())
                                {
                                    dialog.hide();
                                    dialog.cancel();
                                }

                                mSubmitButton.setEnabled(true);

                                showError(R.string.Failed);
                            }
                        });
                    }

                    @Override
                    public void onSuccess()
                    {
                        final Activity activity = getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if(dialog.isShowing())
                                    {
                                        dialog.hide();
                                        dialog.cancel();
                                    }
                                }
                            });
                        }

                        // The selection is updated even when the activity is gone; only closing
                        // the progress dialog and dismissing depend on it.
                        ProviderManager.ProviderListItem pli = app.getBookingManager().getProviderListItem();

                        List<ClientCard> cards = app.getPaymentManager().getCardsForCompany(pli.mProvider.mDispatchId, pli.mCardPayProcessor);

                        ClientCard cardToBeUsed = null;

                        // Picks the last card the payment manager returns for this provider. With
                        // an empty list, cardToBeUsed stays null and null is passed as the card.
                        if(cards.size() > 0)
                        {
                            cardToBeUsed = cards.get(cards.size() - 1);
                        }

                        app.getPaymentMethodManager().getPaymentMethodSelectionHelper().setPaymentMethod(PaymentMethodManager.PaymentMethod.CARD, cardToBeUsed);

                        if(activity != null)
                        {
                            dismiss();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and a missing result Intent are ignored, and a result without a scan
        // extra leaves the fields unchanged.
        if(requestCode == REQUEST_CODE_SCAN_CARD && data != null)
        {
            if(data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
            {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                mCardEditFields.mCardNumberEditText.setText(scanResult.cardNumber);
                // Both parts are zero-padded to two digits and the year is taken modulo 100, so
                // month 3 with year 1234 becomes 03/34. setText runs the CardDateFormatWatcher
                // just as typing does.
                mCardEditFields.mCardExpDateEditText.setText(String.format("%02d", scanResult.expiryMonth) + "/" + String.format("%02d", (scanResult.expiryYear % 100)));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.app = (CyriDorAppBase) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ProviderManager.ProviderListItem pli = this.app.getBookingManager().getProviderListItem();

        // The registerer is bound to the provider selected when the view is created: its card-pay
        // processor, dispatch id and idx, plus the payment manager.
        mCardRegisterer = new CardRegisterer(pli.mCardPayProcessor, pli.mProvider.mDispatchId, pli.mProvider.mIdx, this.app.getPaymentManager(), getActivity());

        View v = (View) inflater.inflate(R.layout.dialog_booking_payment_register_card, container, false);

        this.closeButton = (Button) v.findViewById(R.id.button_close);
        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dismiss();
            }
        });

        scanCardButton = (Button) v.findViewById(R.id.scanCardButton);
        scanCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scanCard();
            }
        });

        // Below Jelly Bean the scan button is removed, leaving only manual entry.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            scanCardButton.setVisibility(View.GONE);
        }

        mCardEditFields.mCardNumberEditText = (EditText) v.findViewById(R.id.cardnumberEditText);
        mCardEditFields.mCardHolderEditText = (EditText) v.findViewById(R.id.cardholderEditText);
        mCardEditFields.mCardExpDateEditText = (EditText) v.findViewById(R.id.expdateEditText);
        mCardEditFields.mCardCVVEditText = (EditText) v.findViewById(R.id.cvvEditText);
        LinearLayout idCardLinearLayout = (LinearLayout) v.findViewById(R.id.idCardLinearLayout);

        // The id type spinner and id number field are put into CardEditFields only in this branch.
        // Otherwise the whole id section is GONE and those fields are not assigned here.
        if(app.getPaymentManager().requiresIdentification(pli.mCardPayProcessor))
        {
            Spinner spinner = (Spinner) v.findViewById(R.id.idCardTypeSpinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.id_cards_array, R.layout.spinner_item_id_card);

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_id_card);
            spinner.setAdapter(adapter);

            mCardEditFields.mCardIdTypeSpinner = spinner;
            mCardEditFields.mCardIdEditText = (EditText) v.findViewById(R.id.idCardEditText);

            idCardLinearLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            idCardLinearLayout.setVisibility(View.GONE);
        }

        // These watchers reformat the number and the expiry as the text changes.
        mCardEditFields.mCardNumberEditText.addTextChangedListener(new CardNumberFormatWatcher());
        mCardEditFields.mCardExpDateEditText.addTextChangedListener(new CardDateFormatWatcher());

        this.mTermsCheckBox = (ToggleButton) v.findViewById(R.id.paymentTermsCheckBox);
        this.mTermsTextView = (TextView) v.findViewById(R.id.paymentLicenseTextView);
        this.mTermsTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The link is the cyridor_url resource, then passenger_license_path, then ?lang=
                // with the device language, so a German locale appends ?lang=de. The VIEW intent
                // hands it to whichever app opens URLs.
                String url = getResources().getString(R.string.cyridor_url) + getResources().getString(R.string.passenger_license_path) + "?lang=" + Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        this.mCancelButton = (Button) v.findViewById(R.id.cancelButton);
        this.mSubmitButton = (Button) v.findViewById(R.id.submitButton);

        // Both listeners are field initialisers, so they already exist when onCreateView attaches
        // them.
        this.mCancelButton.setOnClickListener(this.onCardAddCancelClickListener);
        this.mSubmitButton.setOnClickListener(this.onCardAddSubmitClickListener);

        refresh();

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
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
     * Cancel only closes the dialog; nothing is registered.
     */
    public View.OnClickListener onCardAddCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            dismiss();
        }
    };

    public View.OnClickListener onCardAddSubmitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            doRegisterCard();
        }
    };

    /**
     * One Toast is created on the first error and reused afterwards, so a later error replaces the
     * shown text instead of queuing another toast.
     */
    public void showError(int messageKey)
    {
        if(errorToast != null)
        {
            errorToast.setText(messageKey);
        }
        else
        {
            errorToast = Toast.makeText(getActivity(), messageKey, Toast.LENGTH_SHORT);
        }

        errorToast.show();
    }
}
