/*
 * Shows the signed-in client's profile for editing and sends the edited values back to the server.
 * initialize, called from onActivityCreated, finds the fields in the activity's view hierarchy,
 * fills them from the session profile and wires the country field to a CountrySelectionDialog and
 * the submit button to submit. The chosen country is held in mCountryCode and mCountryName, which
 * initialize, onCountrySelected, refresh and submit all share; refresh redraws the flag image,
 * country name and dialing prefix from them. submit builds a new BaseClient from the trimmed field
 * texts and that code and hands it to the ProfileUpdateHelper created in onCreate, so onCreate
 * must have run first.
 */
package com.cyridor.app.base.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.CountryUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.CountrySelectionDialog;
import com.cyridor.app.base.dialog.adapter.CountryListAdapter;
import com.cyridor.app.managers.ProfileUpdateHelper;
import com.cyridor.devicetracker.datatypes.BaseClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the country dialog's callback through CountrySelectionListener, and gives its screen
 * title through getHeader.
 */
public class UpdateProfileFragment extends Fragment implements CountryListAdapter.CountrySelectionListener, HeaderStringHolder {

    private EditText mEmailEditText ;
    private EditText mFirstNameEditText ;
    private EditText mLastNameEditText ;
    private EditText mCountryEditText ;
    private EditText mPhoneNumberEditText ;
    private EditText mPhoneNumberCodeEditText ;
    private Button mSubmitButton ;

    /**
     * Region code in the same form as the profile's mCountry; it is used as the flag asset name
     * and, uppercased, as the PhoneNumberUtil region, and stays null until the profile has a
     * country or the user picks one.
     */
    private String mCountryCode ;
    private String mCountryName ;
    private CountrySelectionDialog mCountrySelectionDialog ;
    private ProfileUpdateHelper profileUpdateHelper;
    private CyriDorAppBase mApp ;

    /**
     * Set only through setSavedInstance; onActivityCreated passes this bundle, not the
     * framework's, into initialize.
     */
    private Bundle mSavedInstance ;

    public static UpdateProfileFragment newInstance (){
        return new UpdateProfileFragment();
    }

    /**
     * The phone number is sent as typed, without the prefix shown in mPhoneNumberCodeEditText, and
     * the country is sent as the stored code rather than the displayed name.
     */
    private void submit (){
        // getCurrentFocus returns null when no view has focus, in which case there is no keyboard
        // to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        BaseClient baseClient = new BaseClient() ;
        baseClient.mFirstName = mFirstNameEditText.getText().toString().trim();
        baseClient.mLastName = mLastNameEditText.getText().toString().trim();
        baseClient.mEmail = mEmailEditText.getText().toString().trim();
        baseClient.mCountry = mCountryCode ;
        baseClient.mPhoneNumber = mPhoneNumberEditText.getText().toString().trim();
        profileUpdateHelper.submit(baseClient,null);
    }

    public Bundle getSavedInstance (){
        return mSavedInstance ;
    }

    /**
     * Every step runs inside one try block, so an exception at any point, such as a profile
     * country missing from CountryUtils.mCountryMap, skips all later steps, including wiring the
     * submit button and the call to refresh.
     */
    public void initialize (Bundle savedInstance){
        if (getActivity() == null){
            return ;
        }
        try {
            mApp = (CyriDorAppBase)getActivity().getApplication();
            mEmailEditText = (EditText)getActivity().findViewById(R.id.emailEditText) ;
            mFirstNameEditText = (EditText)getActivity().findViewById(R.id.firstNameEditText) ;
            mLastNameEditText = (EditText)getActivity().findViewById(R.id.lastNameEditText) ;
            mCountryEditText =(EditText)getActivity().findViewById(R.id.countryEditText);
            mPhoneNumberEditText = (EditText)getActivity().findViewById(R.id.phoneNumberEditText);
            mPhoneNumberCodeEditText = (EditText)getActivity().findViewById(R.id.phoneNumberCodeEditText);
            mSubmitButton = (Button)getActivity().findViewById(R.id.submitButton) ;

            mCountryEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCountrySelectionDialog = CountrySelectionDialog.newInstance();
                    mCountrySelectionDialog.setCallback(UpdateProfileFragment.this);
                    mCountrySelectionDialog.show(getFragmentManager(),"COUNTRY_SELECT");
                }
            });
            // A null profile field leaves its edit text as it is.
            BaseClient baseClient = mApp.getClientSessionManager().getProfile() ;
            if (baseClient.mEmail != null){
                mEmailEditText.setText(baseClient.mEmail);
            }
            if (baseClient.mFirstName != null){
                mFirstNameEditText.setText(baseClient.mFirstName);
            }
            if (baseClient.mLastName != null){
                mLastNameEditText.setText(baseClient.mLastName);
            }

            // A null or empty profile country leaves mCountryCode and mCountryName unchanged, so
            // refresh shows no name or prefix.
            if (baseClient.mCountry != null && !baseClient.mCountry.isEmpty()){
                mCountryName = CountryUtils.mCountryMap.get(baseClient.mCountry).countryName;
                mCountryCode = baseClient.mCountry;
            }

            if (baseClient.mPhoneNumber != null){
                mPhoneNumberEditText.setText(baseClient.mPhoneNumber);
            }
            // If the profile has no country, toUpperCase throws, the exception is caught and code
            // stays empty, so the replace below leaves the number unchanged.
            String code = "";
            try {
                code = "+"+String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(baseClient.mCountry.toUpperCase()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Strip the country code from the phone number field
            try {
                // For country "de" the code is "+49", so "+4915112345" becomes "15112345"; replace
                // removes every occurrence of the prefix, not only a leading one.
                String phone = mPhoneNumberEditText.getText().toString().replace(code,"");
                mPhoneNumberEditText.setText(phone);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Submit the profile when hitting the submit button
            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
            // Runs last so the flag, country name and prefix reflect the country that was just
            // loaded.
            refresh();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        initialize(getSavedInstance());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCountrySelected(String countryCode, String countryName) {
        mCountryName = countryName;
        mCountryCode = countryCode ;
        final ImageView imageView = (ImageView)getActivity().findViewById(R.id.countryImageView);
        try {
            String filepath = "flags/" + mCountryCode +".png";
            // AssetManager.open throws IOException when no flag file exists for the code, and the
            // image is then hidden.
            InputStream inputstream  = getActivity().getResources().getAssets().open(filepath);
            imageView.setImageBitmap(BitmapFactory.decodeStream(inputstream));
            imageView.setVisibility(View.VISIBLE);
            inputstream.close();
        } catch (IOException e) {
            imageView.setVisibility(View.GONE);
            e.printStackTrace();
        }
        mCountrySelectionDialog.dismiss();
        refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyriDorAppBase app = (CyriDorAppBase) getActivity().getApplication() ;
        // The helper is created here rather than in initialize, so submit depends on onCreate
        // having run.
        profileUpdateHelper = new ProfileUpdateHelper(getActivity(), app.getNetErrorManager(), app.getClientSessionManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_profile, null);
    }

    /**
     * Reads its views through getActivity(), so it needs the fragment attached and the layout in
     * place.
     */
    public void refresh (){
        ImageView imageView = (ImageView)getActivity().findViewById(R.id.countryImageView);
        try {
            String filepath = "flags/" + mCountryCode +".png";
            InputStream inputstream  = getActivity().getResources().getAssets().open(filepath);
            imageView.setImageBitmap(BitmapFactory.decodeStream(inputstream));
            imageView.setVisibility(View.VISIBLE);
            inputstream.close();
        } catch (IOException e) {
            imageView.setVisibility(View.GONE);
            e.printStackTrace();
        }
        if (mCountryName != null){
            mCountryEditText.setText(mCountryName);
        }
        // Example: code "fr" is uppercased to "FR", the library returns 33, and the field shows
        // "+33"; an empty or null code leaves the field untouched.
        if (mCountryCode != null && mCountryCode.length() > 0){
            try {
                String code = "+"+String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(mCountryCode.toUpperCase()));
                mPhoneNumberCodeEditText.setText(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setSavedInstance(Bundle savedInstance) {
        this.mSavedInstance = savedInstance;
    }

    @Override
    public int getHeader() {
        return R.string.update_profile;
    }
}
