/*
 * Confirms the session client's phone number with an SMS code in two steps. The phone step is
 * shown first; its OK button either submits a changed number through ProfileUpdateHelper and moves
 * to the code step when that succeeds, or moves there at once if the number is unchanged, and in
 * both cases requests a code. verifyCode posts a four-digit code, and the code request and the
 * verification both report back to this fragment's handleSuccess and handleFailure, told apart by
 * method name. While its view exists the fragment is subscribed to ClientSessionManager and
 * refreshes on session or profile updates. The locked mode, passed as an argument, locks the
 * navigation drawer between onCreate and onDestroy and shows a logout button.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.ProfileUpdateHelper;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.services.ClientService;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationFragment extends Fragment implements JSONResponseListener, ClientSessionManager.ClientSessionListener, OnBackstackChangeInterface, HeaderStringHolder {
    /**
     * Argument key written by newInstance and read in onCreate.
     */
    private final static String KEY_ARGUMENT_LOCKED_VIEW = "locked_view";
    private CyriDorAppBase mApp;
    private ClientService mClientService ;

    private Button mPhoneOkButton;
    private Button mOKButton;
    private Button mLogoutButton;
    private FrameLayout mRequestCodeButton;
    private FrameLayout mUpdateProfileButton;
    private FrameLayout mChangeCountryButton;

    private LinearLayout mCodeLayout;
    private LinearLayout mPhoneLayout;

    private EditText mCodeEditText;
    private EditText mPhoneEditText;

    private TextView mPhoneNumberTextView;
    private TextView mCountryCodeText;
    /**
     * Set by any key event on the phone field and never reset; once set, the phone OK button
     * submits the number even if the text matches the stored one.
     */
    private boolean mEditedPhoneNumber = false ;
    private ProfileUpdateHelper mProfileUpdateHelper;

    /**
     * When true, the drawer stays locked, the logout button is shown, and a successful
     * verification keeps this screen open instead of going back.
     */
    private boolean mLockedView;


    /**
     * Use this factory so the arguments exist; onCreate reads them through getArguments without a
     * null check.
     */
    public static VerificationFragment newInstance (boolean lockedView){
        VerificationFragment verificationFragment = new VerificationFragment();
        // Supply the locked flag as an argument.
        Bundle args = new Bundle();
        args.putBoolean(KEY_ARGUMENT_LOCKED_VIEW, lockedView);
        verificationFragment.setArguments(args);
        return verificationFragment ;
    }

    @Override
    public int handleFailure(String method, Object tag, int errorCode) {
        switch (JSONClientInterface.Method.getFromName(method)){
            case POST_REQUESTACTIVATIONCODE:
                Toast.makeText(mApp, mApp.getString(R.string.failed_to_request_code)+"\n[Error: "+errorCode+"]", Toast.LENGTH_SHORT).show();
                break;
            case POST_VERYPHONE:
                Toast.makeText(mApp, R.string.error_wrong_code, Toast.LENGTH_SHORT).show();
                break;
        }
        return errorCode;
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject response) {
        switch (JSONClientInterface.Method.getFromName(method)){
            case POST_REQUESTACTIVATIONCODE:
                // The application shows it: a screen replaced after a profile update (session
                // event 8) still gets the reply to the code request it sent.
                Toast.makeText(mApp, R.string.new_code_has_been_sent, Toast.LENGTH_SHORT).show();
                break;
            case POST_VERYPHONE:
                Toast.makeText(mApp, R.string.number_has_been_verified, Toast.LENGTH_SHORT).show();
                // Marks the local profile as verified directly, without reloading the profile from
                // the server.
                mApp.getClientSessionManager().getProfile().mPhoneStatus = BaseClient.VerificationStatus.verified;
                // The reply can arrive after the fragment is detached, hence the null check before
                // going back.
                if (!mLockedView && getActivity() != null) getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (CyriDorAppBase) activity.getApplication() ;
        mClientService = new ClientService(mApp.getNetErrorManager());
        mProfileUpdateHelper = new ProfileUpdateHelper(getActivity(),mApp.getNetErrorManager(),mApp.getClientSessionManager());
    }

    @Override
    public void onBackstackPause() {

    }

    @Override
    public void onBackstackResume() {
        // Hides the drawer toggle again when the locked screen returns from UpdateProfileFragment,
        // which the change buttons opened after showing the toggle.
        if (mLockedView) ((CyriDorBase) getActivity()).fadeDrawerToggle();
    }

    @Override
    public void onClientSessionEvent(int event, Object data) {
        switch (event){
            case ClientSessionManager.EVENT_SESSIONUPDATE:
                refresh();
                break;
            case ClientSessionManager.EVENT_PROFILEUPDATE:
                refresh();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockedView = getArguments().getBoolean(KEY_ARGUMENT_LOCKED_VIEW);
        if (mLockedView){
            ((CyriDorBase) getActivity()).fadeDrawerToggle();
            ((CyriDorBase) getActivity()).setDrawerLocked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view always starts on the phone step, with the code step hidden, even when it is
        // recreated.
        View view = inflater.inflate(R.layout.fragment_verification, null);
        // Set up view
        mPhoneLayout = (LinearLayout)view.findViewById(R.id.activity_verification_phone_linear_layout);
        mCodeLayout = (LinearLayout)view.findViewById(R.id.activity_verification_full_linear_layout);
        mCountryCodeText = (TextView)view.findViewById(R.id.activity_verification_phone_code_text_view);
        mPhoneEditText = (EditText)view.findViewById(R.id.activity_verification_phone_edit_text);

        mPhoneOkButton = (Button)view.findViewById(R.id.activity_verification_phone_ok_button);
        mChangeCountryButton = (FrameLayout)view.findViewById(R.id.fragment_verification_change_country_code);
        mPhoneNumberTextView = (TextView)view.findViewById(R.id.activity_verification_phone_number_text_view);
        mCodeEditText = (EditText)view.findViewById(R.id.activity_verification_code_edit_text);
        mOKButton = (Button)view.findViewById(R.id.fragment_verification_ok_button);
        mRequestCodeButton = (FrameLayout)view.findViewById(R.id.fragment_verification_request_new_code);
        mUpdateProfileButton = (FrameLayout)view.findViewById(R.id.fragment_verification_change_number);
        mLogoutButton = (Button)view.findViewById(R.id.fragment_verification_signout);

        mPhoneLayout.setVisibility(View.VISIBLE);
        mCodeLayout.setVisibility(View.GONE);

        mPhoneEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                mEditedPhoneNumber = true ;
                return false;
            }
        });
        mPhoneOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseClient profile = mApp.getClientSessionManager().getProfile();
                BaseClient profileChange = new BaseClient();
                profileChange.mCountry = profile.mCountry;
                profileChange.mPhoneNumber = mPhoneEditText.getText().toString() ;
                // Rebuilds the number as refresh displayed it, the stored number minus the prefix
                // text. For example, stored "+4412345" with prefix "+44" gives "12345"; if the
                // field still reads "12345" and was not edited, no update is sent.
                String shownNumber = profile.mPhoneNumber != null ? profile.mPhoneNumber.replace(mCountryCodeText.getText().toString(), "") : "";
                if (mEditedPhoneNumber || !profileChange.mPhoneNumber.equals(shownNumber)){
                    mProfileUpdateHelper.submit(profileChange,new JSONResponseListener() {

                        @Override
                        public void handleSuccess(String tag, Object metaData, JSONObject result) {
                            mPhoneLayout.setVisibility(View.GONE);
                            mCodeLayout.setVisibility(View.VISIBLE);
                            requestSMSCode();
                        }

                        @Override
                        public int handleFailure(String tag, Object metaData, int errorCode) {
                            return 0;
                        }
                    });
                } else {
                    mPhoneLayout.setVisibility(View.GONE);
                    mCodeLayout.setVisibility(View.VISIBLE);
                    requestSMSCode();
                }
            }
        });
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        // Logout is offered only in the locked view.
        mLogoutButton.setVisibility(mLockedView ? View.VISIBLE : View.GONE);
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApp.getClientSessionManager().logout();
            }
        });
        mRequestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before requesting another code, and shows the stored
                // number the code will be sent to.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.Are_you_sure_q));
                builder.setMessage(getResources().getString(R.string.new_code_will_be_sent) + " " + mApp.getClientSessionManager().getProfile().mPhoneNumber + ".");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestSMSCode();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        mChangeCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CyriDorBase)getActivity()).showDrawerToggle();
                ((CyriDorBase)getActivity()).addFragment(UpdateProfileFragment.newInstance());
            }
        });
        mUpdateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CyriDorBase)getActivity()).showDrawerToggle();
                ((CyriDorBase)getActivity()).addFragment(UpdateProfileFragment.newInstance());
            }
        });
        // Fills the views before subscribing, so they show the current profile before any session
        // event arrives.
        refresh();
        mApp.getClientSessionManager().subscribe(this);
        return view ;

    }

    @Override
    public void onDestroy() {
        // Unsubscribes, and in locked mode shows the drawer toggle and unlocks the drawer again,
        // reversing what onCreate did.
        mApp.getClientSessionManager().unsubscribe(this);
        if (mLockedView){
            ((CyriDorBase) getActivity()).showDrawerToggle();
            ((CyriDorBase) getActivity()).setDrawerLocked(false);
        }
        super.onDestroy();
    }

    /**
     * Does nothing when no session is open. The phone field gets the stored number without its
     * dialing prefix, and the text view shows the full stored number or "Invalid number" when it
     * is missing or empty.
     */
    public void refresh (){
        if (mApp.getClientSessionManager().isSessionOpen()) {
            BaseClient profile = mApp.getClientSessionManager().getProfile();

            String code = "";
            try {
                // A null profile country throws here; the exception is caught and the prefix stays
                // empty.
                code = "+"+String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(profile.mCountry.toUpperCase()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCountryCodeText.setText(code);
            mPhoneEditText.setText(profile.mPhoneNumber != null ? profile.mPhoneNumber.replace(code,"") : null);

            if (mApp.getClientSessionManager().getProfile().mPhoneNumber == null || mApp.getClientSessionManager().getProfile().mPhoneNumber.isEmpty()) {
                mPhoneNumberTextView.setText("Invalid number");
            } else {
                mPhoneNumberTextView.setText(mApp.getClientSessionManager().getProfile().mPhoneNumber);
            }
        }
    }

    public void requestSMSCode() {
        // Sends the profile id and the stored phone number; if put throws, the request is still
        // sent with the fields added so far.
        JSONObject result = new JSONObject() ;
        try {
            result.put("id", mApp.getClientSessionManager().getProfile().mId);
            result.put("phonenumber",mApp.getClientSessionManager().getProfile().mPhoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mClientService.postRequestSMSCode(result, this, null);
    }

    public void verifyCode() {
        String code = mCodeEditText.getText().toString().trim();
        // Checks only that the trimmed code has four characters, so "12a4" is sent while "123"
        // shows an error toast.
        if (code.length() == 4) {
            JSONObject result = new JSONObject() ;
            try {
                result.put("code",code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mClientService.postVerifyPhone(result, this, null);
        } else {
            Toast.makeText(getActivity(), R.string.error_code_should_be_four_digits, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getHeader() {
        return R.string.Verification;
    }
}
