/*
 * Collects an e-ticket code in a dialog and sends it to the booking manager for validation. An
 * accepted code is stored and the dialog closes; a rejected one shows an alert explaining why.
 * onCreateView caches the application object and the widgets that the click handlers and both
 * error helpers read later, so those helpers rely on it having run first. A loading overlay is
 * shown before the request and hidden again in both the failure and the success callback.
 */
package com.cyridor.app.base.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.devicetracker.datatypes.Result;

public class BookingFlowETicketDialogFragment extends BookingDialogFragment {
    private CyriDorAppBase mApp;

    private FrameLayout mLoadingContainer;
    private EditText mCodeEditText;
    private Button mOkButton;
    private Button mCloseButton;

    public static BookingFlowETicketDialogFragment newInstance() {
        return new BookingFlowETicketDialogFragment();
    }

    /**
     * Maps a validation result to a message string. batch_closed and batch_inactive share one
     * message, and any value not listed here, including ok if it were passed, falls through to the
     * generic e-ticket error text.
     */
    private void showErrorMessage(ETicketApi.ResultCode resultCode) {
        final int resId;

        switch (resultCode) {
            case no_match:
                resId = R.string.e_no_result;
                break;
            case too_early:
                resId = R.string.e_early;
                break;
            case expired:
                resId = R.string.e_expired;
                break;
            case batch_closed:
            case batch_inactive:
                resId = R.string.e_invalid;
                break;
            case already_used:
                resId = R.string.e_already_used;
                break;
            case malformed_code:
                resId = R.string.e_malformed;
                break;
            default:
                resId = R.string.eticket_error_base;
                break;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(resId))
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Handles the integer codes passed to onFailure. The code is appended in parentheses to the
     * error text, so code 5 gives "<error text> (5)". In the login case the login message becomes
     * the body and the coded text moves to the title.
     */
    private void showErrorMessage(int code) {
        // Code 2 means the user has to be logged in to use e-tickets
        if (code == Result.NOLOGIN) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getActivity().getString(R.string._e_tickets_must_be_logged_in))
                    .setTitle(mApp.getString(R.string.E_ticket_error) + " (" + code + ")")
                    .setPositiveButton(R.string.OK, null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                .setMessage(mApp.getString(R.string.E_ticket_error) + " (" + code + ")")
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
    }

    private void showLoading() {
        mLoadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mApp is assigned only here, and showErrorMessage(int) and the confirm handler read it,
        // so neither may run before the view exists.
        mApp = (CyriDorAppBase) getActivity().getApplication();

        // Inflated with a null parent, so layout params from the dialog container are not applied
        // to the root view.
        View rootView = inflater.inflate(R.layout.dialog_booking_eticket, null);

        mLoadingContainer = (FrameLayout) rootView.findViewById(R.id.alert_dialog_booking_eticket_view_loading);
        mCodeEditText = (EditText) rootView.findViewById(R.id.dialog_booking_eticket_edit_text_eticket_code);

        // Letters are turned to upper case as they are typed. This call replaces any input filters
        // the layout itself declared on the field.
        mCodeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        mOkButton = (Button) rootView.findViewById(R.id.dialog_booking_eticket_button_confirm);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed value is used for the empty check and also for the code that gets
                // stored, so " AB12 " is validated and saved as "AB12". Input that is only
                // whitespace does nothing: no request is sent and no message is shown.
                final String code = mCodeEditText.getText().toString().trim();

                if (!code.isEmpty()) {
                    int companyId = CyriDorAppSettings.brandedCompanyId;
                    showLoading();
                    mApp.getBookingManager().validateETicketCode(code, new BookingManager.ValidatePaymentInfoCallback() {
                        @Override
                        public void onFailure(Integer errorCode) {
                            hideLoading();
                            // A null error code hides the loader without showing any alert.
                            if(errorCode != null) {
                                showErrorMessage(errorCode.intValue());
                            }
                        }

                        @Override
                        public void onSuccess(ETicketApi.ResultCode resultCode) {
                            // Only ok stores the code and closes the dialog. The code was captured
                            // when the button was clicked, so later edits to the field do not
                            // change what is stored.
                            if(resultCode.equals(ETicketApi.ResultCode.ok)){
                                mApp.getBookingManager().setEticketCode(code);
                                dismiss();
                            } else{
                                showErrorMessage(resultCode);
                            }
                            // Runs in both branches, after dismiss in the ok case, so the overlay
                            // is reset either way.
                            hideLoading();
                        }
                    });
                }

            }
        });

        mCloseButton = (Button) rootView.findViewById(R.id.dialog_booking_eticket_button_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing stores nothing; any entered code is discarded.
                dismiss();
            }
        });

        return rootView;
    }
}
