/*
 * Validates a profile edit and posts it to the client service as an update-profile request. submit
 * starts a new BaseClient from a freshly constructed one and takes each input field that differs
 * from it. It then checks email, first name, last name, country and phone number in that order,
 * showing a toast and returning at the first failure. When all pass, it builds the JSON request
 * with the session tags, posts it and shows a progress dialog. Each response callback dismisses
 * that dialog, updates the session on success and then forwards the result to the caller's
 * listener.
 */
package com.cyridor.app.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.cyridor.app.R;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.services.ClientService;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateHelper {
    private final static Pattern sRFC2822 = Pattern
            .compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

    private ClientService clientService;
    private ClientSessionManager sessionManager;
    private Activity activity;
    /**
     * Assigned at the end of each request setup that reaches the network and dismissed by
     * whichever response callback runs; it is null until then.
     */
    private ProgressDialog submittingDialog;

    public ProfileUpdateHelper(Activity activity, NetErrorHandler errorHandler, ClientSessionManager sessionManager) {
        this.activity = activity;
        clientService = new ClientService(errorHandler);
        this.sessionManager = sessionManager;
    }

    /**
     * Fails only when value is non-null and shorter than minLength, so a null value passes. For
     * example, "A" with minLength 2 fails and "Al" passes. A zero resource id skips the toast but
     * still returns false.
     */
    private boolean validateField(String value, int minLength, int errorMessageResourceId) {
        if ((value != null && value.length() < minLength)) {
            if (errorMessageResourceId != 0)
                Toast.makeText(activity, activity.getString(errorMessageResourceId), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void submit(BaseClient inputClient, final JSONResponseListener responseCallback) {
        // Fields start as copies of a new BaseClient's values. Below, only input fields that
        // differ from those values replace them and are validated, so a field equal to the default
        // skips its check.
        BaseClient oldClient = new BaseClient();
        BaseClient newClient = new BaseClient();
        newClient.mId = oldClient.mId;
        newClient.mFirstName = oldClient.mFirstName;
        newClient.mLastName = oldClient.mLastName;
        newClient.mEmail = oldClient.mEmail;
        newClient.mCountry = oldClient.mCountry;
        newClient.mPhoneNumber = oldClient.mPhoneNumber;


        if (!inputClient.mEmail.equals(oldClient.mEmail)) {
            newClient.mEmail = inputClient.mEmail;
            // Locale.ROOT keeps lowercasing independent of the device language, so letters such as
            // "I" are not mapped to locale-specific forms before the lowercase-only pattern runs.
            if (!sRFC2822.matcher(newClient.mEmail.toLowerCase(Locale.ROOT)).matches()) {
                Toast.makeText(activity, activity.getString(R.string.invalid_email_address), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        if (!inputClient.mFirstName.equals(oldClient.mFirstName)) {
            newClient.mFirstName = inputClient.mFirstName;

            if (!validateField(newClient.mFirstName, 2, R.string.invalid_firstname_length))
                return;
        }

        if (!inputClient.mLastName.equals(oldClient.mLastName)) {
            newClient.mLastName = inputClient.mLastName;

            if (!validateField(newClient.mLastName, 2, R.string.invalid_lastname_length))
                return;
        }

        // A null input country is skipped entirely and the new client keeps the earlier value; a
        // non-null value shorter than two characters, such as "D", is rejected.
        if (inputClient.mCountry != null && !inputClient.mCountry.equals(oldClient.mCountry)) {
            newClient.mCountry = inputClient.mCountry;

            if (newClient.mCountry == null || newClient.mCountry.length() < 2) {
                Toast.makeText(activity, activity.getString(R.string.invalid_country), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String countryCode = "";
        if (newClient.mCountry != null && newClient.mCountry.length() > 0) {
            try {
                countryCode = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(newClient.mCountry.toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!inputClient.mPhoneNumber.equals(oldClient.mPhoneNumber)) {
            newClient.mPhoneNumber = inputClient.mPhoneNumber;

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            // The number is parsed with the upper-cased country as its region and stored in E.164
            // form; for example, "030 1234567" with country "de" becomes "+49301234567". Any
            // exception here, a parse failure included, shows the invalid-phone toast and stops
            // the submit.
            try {
                PhoneNumber proto = phoneUtil.parse(newClient.mPhoneNumber, newClient.mCountry.toUpperCase());
                newClient.mPhoneNumber = phoneUtil.format(proto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        }

        try {
            // The request body carries the client under "client", the fixed value 3 under "api"
            // and the session's tags under "tags".
            JSONObject updateProfileRequest = new JSONObject();
            updateProfileRequest.put("client", newClient.toJSONObject());
            updateProfileRequest.put("api", 3);
            updateProfileRequest.put("tags", sessionManager.getSessionJSONTags());

            clientService.postUpdateProfile(updateProfileRequest, new JSONResponseListener() {
                // On failure the error toast is shown and the dialog dismissed before the caller's
                // listener runs; that listener's return value is passed back, or errorFlags
                // unchanged when there is no listener.
                @Override
                public int handleFailure(String arg0, Object arg1, int errorFlags) {
                    Toast.makeText(activity, activity.getString(R.string.clientservice_error_post_profileupdate),
                            Toast.LENGTH_SHORT).show();
                    if (submittingDialog != null)
                        submittingDialog.dismiss();
                    if (responseCallback != null)
                        return responseCallback.handleFailure(arg0, arg1, errorFlags);
                    return errorFlags;
                }

                @Override
                public void handleSuccess(String arg0, Object arg1, JSONObject jsonResponse) {
                    Toast.makeText(activity, activity.getString(R.string.clientservice_success_post_profileupdate),
                            Toast.LENGTH_SHORT).show();
                    if (submittingDialog != null)
                        submittingDialog.dismiss();
                    // updateSession runs before createSession, both with the same response body,
                    // and both finish before the caller's listener sees success.
                    sessionManager.updateSession(jsonResponse);
                    sessionManager.createSession(jsonResponse);
                    if (responseCallback != null)
                        responseCallback.handleSuccess(arg0, arg1, jsonResponse);
                }
            }, null);
            // The dialog is shown only after postUpdateProfile returns; it has an empty title and
            // is indeterminate.
            submittingDialog = ProgressDialog.show(activity, "",
                    activity.getString(R.string.Submitting_ppp), true);
        } catch (JSONException e) {
            // A JSONException while building the request is only printed, so no request is sent,
            // no dialog appears and the caller's listener is not called.
            e.printStackTrace();
        }
    }
}
