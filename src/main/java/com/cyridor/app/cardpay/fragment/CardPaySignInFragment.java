package com.cyridor.app.cardpay.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.common.cardpay.CardPayRequest;

/**
 * Sign-in form for card payment. The email comes prefilled from the intent's user_email extra, and
 * login goes through the client session manager.
 */
public class CardPaySignInFragment extends Fragment implements PaymentManager.PaymentManagerListener {

    private PaymentManager mPaymentManager;
    private CyriDorAppBase mApp;
    private long jobId;
    private CardPayRequest request = null;

    // UI
    private EditText mEmail, mPassword;
    private Button mSignIn;

    //STRING
    private String mUserEmail;



    /* login with the email and password*/
    private void doLogin(){
        String email = mEmail.getText().toString();
        String pass = mPassword.getText().toString();
        /* login controller*/
        mApp.getClientSessionManager().login(email, pass);
    }

    private void setFields() {
        try {
            mEmail.setText(mUserEmail);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check if password and email fields are filled
     * @return true if both are filled
     */
    public boolean canContinue() {
        StringBuilder errorStringBuilder = new StringBuilder();
        boolean isValid = true;

        // &= does not short-circuit, so both validators always run, and the result is true only if
        // both pass.
        isValid &= validateUsername();
        if (!isValid) {
            errorStringBuilder.append(getActivity().getString(R.string.must_enter_email));
        }
        boolean isPasswordValid = validatePassword();
        isValid &= isPasswordValid;
        if (!isPasswordValid) {
            // Puts the two messages on separate lines within a single toast.
            if (errorStringBuilder.length() > 0) {
                errorStringBuilder.append("\n");
            }
            errorStringBuilder.append(getActivity().getString(R.string.must_enter_password));
        }

        if (errorStringBuilder.length() > 0) {
            Toast.makeText(getActivity(), errorStringBuilder.toString(), Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            /* get job id and email from intent*/
            this.jobId = extras.getLong("job_id");
            this.mUserEmail = extras.getString("user_email");
        }

        mEmail = (EditText) getActivity().findViewById(R.id.emailEditText);
        mPassword = (EditText) getActivity().findViewById(R.id.passwordEditText);

        /* bind android enter key with login button and check for enter button action*/
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // Only the Enter key's key-down (IME_NULL) logs in, so one press triggers once.
                // The && keeps event from being read for other actions, where it can be null.
                if (keyCode == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
            /* first check if there fields are not empty*/
                    if(canContinue())
                    /* login if there is not any empty field*/
                        doLogin();
                }
                // Returning false leaves the key to default handling as well.
                return false;
            }
        });
        mSignIn = (Button)getActivity().findViewById(R.id.signInButton);

        setFields();

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        /*hide keyboard when button is clicked*/
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context. INPUT_METHOD_SERVICE);
                // The keyboard is hidden first, so a validation toast is not covered by it.
                inputManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);

        /* first check if there fields are not empty*/
                if(canContinue())
                    /* login if there is not any empty field*/
                    doLogin();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here because onActivityCreated, onStart and onStop all use mApp after onCreateView.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        mPaymentManager = mApp.getPaymentManager();
        View v = inflater.inflate(R.layout.fragment_payment_login, null);

    /* get TextViews from xml fragment*/
        TextView pass  = (TextView) v.findViewById(R.id.passwordTextView);
        TextView email  = (TextView) v.findViewById(R.id.emailTextView);

    /*return inflated view*/
        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPaymentManagerEvent(int aEvent, Object aData) {
        // Gets the notification manager
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Event 5: the payment requests changed
        if (aEvent == PaymentManager.EVENT_PAYMENT_REQUEST_SUCCESS) {
            this.request = mApp.getPaymentManager().getRequest(this.jobId);
            if (this.request != null && mEmail.getText().toString().isEmpty()) {
                // setFields fills the email box with the intent's value only while it is empty, so
                // anything the user has typed is kept.
                setFields();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unsubscribe in onStop, so events arrive only while the fragment is started.
        mApp.getPaymentManager().subscribe(this);
    }

    @Override
    public void onStop() {
        mApp.getPaymentManager().unsubscribe(this);
        super.onStop();
    }

    public boolean validatePassword(){
        // Only checks for emptiness; a value of spaces counts as filled.
        return !mPassword.getText().toString().isEmpty();
    }

    public boolean validateUsername(){
        return !mEmail.getText().toString().isEmpty();
    }
}
