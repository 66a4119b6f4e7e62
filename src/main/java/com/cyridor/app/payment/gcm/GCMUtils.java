/*
 * Checks whether Google Play Services is usable and registers the device with Google Cloud
 * Messaging. registerGCM calls checkPlayServices first. Only when that returns true does it start
 * an AsyncTask, which lazily creates the shared static gcm instance and stores the registration id
 * in the static regid.
 */
package com.cyridor.app.payment.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMUtils {
	
	/**
	 * Any result other than SUCCESS returns false. A user-recoverable error also shows the Play
	 * Services resolution dialog; otherwise only a log line is written.
	 */
	public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The context is cast to Activity to host the dialog, so callers must pass an
                // Activity whenever the error can be recovered by the user.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
	
	public static void registerGCM(final Context context)
	{
		if (checkPlayServices(context)) {
            // register with GCM in the background
            new AsyncTask<Void,Void,String>(){
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                    	if (gcm == null) {
                    		gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(PROJECT_NUMBER);
                        msg = "Device registered";
                        Log.i(GCM, msg);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        Log.i(GCM, "Error: " + ex.getMessage());
                    }
                    return msg;
                }
            }.execute(null, null, null);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
	}
	
	
	/**
	 * Request code passed to the resolution dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	static final String GCM = "GCM";
    static GoogleCloudMessaging gcm;

    static String regid;

    static final String TAG = "GCMUtils";
    // Google project id
    static String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
}
