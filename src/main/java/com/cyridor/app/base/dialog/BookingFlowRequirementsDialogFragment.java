/*
 * Dialog that shows up to two text fields, a from value and a to value, each visible only when its
 * required flag from newInstance is set and prefilled with the value passed in. OK returns both
 * texts to the target fragment through onActivityResult under "from" and "to", sending an empty
 * field as null. Close dismisses without a result.
 */
package com.cyridor.app.base.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;

@SuppressLint("SimpleDateFormat")
public class BookingFlowRequirementsDialogFragment extends BookingDialogFragment {

    private CyriDorAppBase mApp;

    /**
     * Copies of the arguments: the flags decide which sections show and the strings prefill the
     * fields. The results are read from the fields, not from these copies.
     */
    private boolean mReqFrom = false;
    private String mFrom = "";
    private boolean mReqTo = false;
    private String mTo = "";

    private View mToView;
    private View mFromView;

    private EditText mToEditText;
    private EditText mFromEditText;
    private Button mOkButton;
    private Button mCloseButton;

    public BookingFlowRequirementsDialogFragment() {
    }

    /**
     * Stores both flags and both values under the keys that initialize reads back.
     */
    public static BookingFlowRequirementsDialogFragment newInstance(boolean from_req, String from_val, boolean to_req, String to_val) {
        BookingFlowRequirementsDialogFragment f = new BookingFlowRequirementsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("current_flight_number_req_from", from_req);
        args.putString("current_flight_number_from", from_val);
        args.putBoolean("current_flight_number_req_to", to_req);
        args.putString("current_flight_number_to", to_val);
        f.setArguments(args);
        return f;
    }

    public void initialize(Bundle savedInstanceState, View view) {
        // Without an attached activity nothing is bound. An exception while binding is only
        // printed.
        if(getActivity() == null)
            return;

        try {
            mApp = (CyriDorAppBase) getActivity().getApplication();
            mReqFrom = getArguments().getBoolean("current_flight_number_req_from");
            mFrom = getArguments().getString("current_flight_number_from");
            mReqTo = getArguments().getBoolean("current_flight_number_req_to");
            mTo = getArguments().getString("current_flight_number_to");

            mFromView = view.findViewById(R.id.dialog_booking_requirements_from_view);
            mFromEditText = view.findViewById(R.id.dialog_booking_requirements_edit_text_from);
            mToView = view.findViewById(R.id.dialog_booking_requirements_to_view);
            mToEditText = view.findViewById(R.id.dialog_booking_requirements_edit_text_to);

            // A null value from the arguments shows as an empty field.
            mFromEditText.setText((mFrom != null ? mFrom : ""));
            mToEditText.setText((mTo != null ? mTo : ""));
            // A hidden section still keeps its prefilled text.
            mFromView.setVisibility((mReqFrom ? View.VISIBLE : View.GONE));
            mToView.setVisibility((mReqTo ? View.VISIBLE : View.GONE));

            mOkButton = view.findViewById(R.id.dialog_booking_requirements_ok_button);
            mOkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    // Each extra is the field's text, or null when the field is empty. Visibility
                    // is not checked, so a hidden field still returns its prefilled value.
                    returnIntent.putExtra("from", (mFromEditText.getText().length() > 0) ? mFromEditText.getText().toString() : null);
                    returnIntent.putExtra("to", (mToEditText.getText().length() > 0) ? mToEditText.getText().toString() : null);
                    // A target fragment must have been set. Its request code is passed back
                    // together with RESULT_OK.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    BookingFlowRequirementsDialogFragment.this.dismiss();
                }
            });

            mCloseButton = view.findViewById(R.id.dialog_booking_requirements_close_button);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Dismisses without calling the target fragment, so edits are dropped.
                    BookingFlowRequirementsDialogFragment.this.dismiss();
                }
            });

            refresh();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_booking_requirements, null);

        mCustomToolbar = getActivity().findViewById(R.id.toolbar);

        initialize(savedInstanceState, view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void refresh() {
    }

}
