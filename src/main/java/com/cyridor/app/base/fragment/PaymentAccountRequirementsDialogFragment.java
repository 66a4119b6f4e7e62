/*
 * Collects the extra booking details (reference, project, cost code) that one payment account asks
 * for, then selects that account for payment. The account is identified only by the id in the
 * fragment arguments. Both refresh() and the OK handler look that id up again in the payment
 * manager's current list of valid accounts. refresh() shows only the fields the account has
 * requirements for and pre-fills them from the booking manager. OK writes the entered values back
 * to the booking manager, checks the mandatory ones, and selects the account only when all of them
 * pass.
 */
package com.cyridor.app.base.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.devicetracker.datatypes.BaseAccount;

public class PaymentAccountRequirementsDialogFragment extends BookingDialogFragment {


    /**
     * Set in onCreate and read by onCreateView, refresh() and the OK handler, so these rely on
     * Android calling onCreate before onCreateView.
     */
    private CyriDorAppBase app;

    private Button okButton;
    private Button closeButton;

    /**
     * Container rows for the three fields; refresh() sets each one to GONE when the account has no
     * requirement for that field.
     */
    private View referenceView;
    private View projectView;
    private View costCodeView;

    private EditText referenceEditText;
    private EditText projectEditText;
    private EditText costCodeEditText;

    public PaymentAccountRequirementsDialogFragment() {
        super();
    }

    /**
     * Stores only the account id, not the account object. If that id is no longer among the valid
     * accounts, refresh() leaves the fields as laid out and OK just dismisses.
     */
    public static PaymentAccountRequirementsDialogFragment newInstance(int account_id) {
        PaymentAccountRequirementsDialogFragment f = new PaymentAccountRequirementsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("account_id", account_id);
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
        View view = inflater.inflate(R.layout.dialog_booking_payment_account_requirements, container, false);

        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int account_id = getArguments().getInt("account_id");
                // Stops at the first valid account whose mId matches. If none matches, the loop
                // ends without touching the booking manager and the dialog dismisses.
                for (BaseAccount account : app.getPaymentMethodManager().getValidAccounts()) {
                    if (account.mId != account_id) {
                        continue;
                    }
                    PaymentMethodManager.ExtraDataRequirements extraDataRequirements = PaymentMethodManager.ExtraDataRequirements.getRequirements(account);

                    boolean error = false;

                    // All three values are cleared before validation, so a field that fails stays
                    // null instead of keeping an older value. On an error return, the fields that
                    // passed have still been stored.
                    app.getBookingManager().setReference(null);
                    app.getBookingManager().setProject(null);
                    app.getBookingManager().setCostCode(null);

                    // A field is mandatory only when its requirement exists and is not mOptional.
                    // Otherwise its text is stored as is, even when empty or when the row is
                    // hidden, e.g. a hidden project field still writes back the text refresh() put
                    // in it.
                    if (extraDataRequirements.reference != null && !extraDataRequirements.reference.mOptional) {
                        if (referenceEditText.length() == 0) {
                            referenceEditText.setError(getResources().getString(R.string.field_must_not_be_empty));
                            referenceEditText.requestFocus();
                            error = true;
                        } else {
                            app.getBookingManager().setReference(referenceEditText.getText().toString());
                            referenceEditText.setError(null);
                        }
                    } else {
                        app.getBookingManager().setReference(referenceEditText.getText().toString());
                        referenceEditText.setError(null);
                    }
                    if (extraDataRequirements.project != null && !extraDataRequirements.project.mOptional) {
                        if (projectEditText.length() == 0) {
                            projectEditText.setError(getResources().getString(R.string.field_must_not_be_empty));
                            // Only the first failing field, in reference, project, cost code
                            // order, takes focus. With empty mandatory project and cost code
                            // fields, both show the error and project gets focus.
                            if (!error) {
                                projectEditText.requestFocus();
                            }
                            error = true;
                        } else {
                            app.getBookingManager().setProject(projectEditText.getText().toString());
                            projectEditText.setError(null);
                        }
                    } else {
                        app.getBookingManager().setProject(projectEditText.getText().toString());
                        projectEditText.setError(null);
                    }

                    if (extraDataRequirements.costCode != null && !extraDataRequirements.costCode.mOptional) {
                        if (costCodeEditText.length() == 0) {
                            costCodeEditText.setError(getResources().getString(R.string.field_must_not_be_empty));
                            if (!error) {
                                costCodeEditText.requestFocus();
                            }
                            error = true;
                        } else {
                            app.getBookingManager().setCostCode(costCodeEditText.getText().toString());
                            costCodeEditText.setError(null);
                        }
                    } else {
                        app.getBookingManager().setCostCode(costCodeEditText.getText().toString());
                        costCodeEditText.setError(null);
                    }
                    // Returning here keeps the dialog open with the errors shown and leaves the
                    // selected account unchanged.
                    if (error)
                        return;

                    // Reached only when every mandatory field is filled, so the account is
                    // selected only with complete data.
                    app.getPaymentMethodManager().getPaymentMethodSelectionHelper().setAccount(account);
                    break;
                }
                dismiss();
            }
        });
        closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        referenceView = view.findViewById(R.id.view_requirement_reference);
        projectView = view.findViewById(R.id.view_requirement_project);
        costCodeView = view.findViewById(R.id.view_requirement_cost_code);

        referenceEditText = (EditText) view.findViewById(R.id.edit_text_requirement_reference);
        projectEditText = (EditText) view.findViewById(R.id.edit_text_requirement_project);
        costCodeEditText = (EditText) view.findViewById(R.id.edit_text_requirement_cost_code);
        refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the view fields assigned in onCreateView, so it can only run after them. Pre-filling
     * from the booking manager means reopening the dialog shows the values entered last time.
     */
    public void refresh() {
        int account_id = getArguments().getInt("account_id");
        for (BaseAccount account : app.getPaymentMethodManager().getValidAccounts()) {
            if (account.mId != account_id) {
                continue;
            }
            PaymentMethodManager.ExtraDataRequirements extraDataRequirements = PaymentMethodManager.ExtraDataRequirements.getRequirements(account);
            referenceView.setVisibility(extraDataRequirements.reference != null ? View.VISIBLE : View.GONE);
            projectView.setVisibility(extraDataRequirements.project != null ? View.VISIBLE : View.GONE);
            costCodeView.setVisibility(extraDataRequirements.costCode != null ? View.VISIBLE : View.GONE);
            referenceEditText.setText(app.getBookingManager().getReference());
            projectEditText.setText(app.getBookingManager().getProject());
            costCodeEditText.setText(app.getBookingManager().getCostCode());
            break;
        }
    }

}
