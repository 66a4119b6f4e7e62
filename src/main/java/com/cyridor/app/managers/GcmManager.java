/*
 * Obtains a Google Cloud Messaging registration ID and caches it in shared preferences together
 * with the app's version code, so a new build registers again. register checks Play Services,
 * reads the cached ID and starts a background registration only when none is usable. The ID lives
 * in a static field shared by all instances and is read by getRegid and the two notify JSON
 * builders. The constructor has to run before registering, because it loads the project number
 * into a static field that registerInBackground reads.
 */
package com.cyridor.app.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.protocol.json.JSONNotificationInterface;
import com.cyridor.web.JSONResponseListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmManager implements JSONResponseListener, JSONNotificationInterface {

	    static final String TAG = "GCMDEBUG";
	    public static final String PROPERTY_REG_ID = "registration_id";
	    private static final String PROPERTY_APP_VERSION = "appVersion";
	    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	    /**
	     * Static, yet set by each constructor from a string resource; it stays null until a
	     * GcmManager has been built.
	     */
	    private static String PROJECT_NUMBER;

	    /**
	     * Shared by all instances; null until register or setRegid assigns it.
	     */
	    private static String regid;

	    private static GoogleCloudMessaging gcm;
	    
	    private CyriDorAppBase mApp;
	    
	    /**
	     * Returns true only when Play Services reports SUCCESS; a user-recoverable error shows the
	     * platform error dialog with PLAY_SERVICES_RESOLUTION_REQUEST as the request code, any
	     * other error is only logged.
	     */
	    public static boolean checkPlayServices(Activity activity) {
	        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	        if (resultCode != ConnectionResult.SUCCESS) {
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
	                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            } else {
	                android.util.Log.i(TAG, "This device is not supported.");
	            }
	            return false;
	        }
	        return true;
	    }

	    /**
	     * This version code is what is stored beside the ID; not finding the app's own package
	     * becomes a RuntimeException.
	     */
	    private static int getAppVersion(Context context) {
	        try {
	            PackageInfo packageInfo = context.getPackageManager()
	                    .getPackageInfo(context.getPackageName(), 0);
	            return packageInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            throw new RuntimeException("Could not get package name: " + e);
	        }
	    }

	    private SharedPreferences getGCMPreferences(Context context) {
	        // Preference file named after Activity's simple name, "Activity", in private mode;
	        // register and storeRegistrationId both reach it through mApp.
	        return context.getSharedPreferences(Activity.class.getSimpleName(),Context.MODE_PRIVATE);
	    }

	    private static String getPackageName(Context context) {
	        try {
	            PackageInfo packageInfo = context.getPackageManager()
	                    .getPackageInfo(context.getPackageName(), 0);
	            return packageInfo.packageName;
	        } catch (PackageManager.NameNotFoundException e) {
	            throw new RuntimeException("Could not get package name: " + e);
	        }
	    }
	    
	    public static String getRegid() {
	        return regid;
	    }

	    private void registerInBackground() {
	        // gcm.register blocks on the network, so it runs in doInBackground; on IOException
	        // nothing is stored and regid keeps its previous value, so the next register call
	        // tries again.
	        new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";
	                try {
	                    if (gcm == null) {
	                        gcm = GoogleCloudMessaging.getInstance(mApp);
	                    }
	                    regid = gcm.register(PROJECT_NUMBER);
	                    msg = "Device registered, registration ID=";

	                    // Persist the regID - no need to register again.
	                    storeRegistrationId(mApp, regid);
	                } catch (IOException ex) {
	                    msg = "Error :" + ex.getMessage();
	                }
	                return msg;
	            }

	            @Override
	            protected void onPostExecute(String msg) {
	                // Logs the message followed by the current ID; after an error this appends
	                // whatever regid held.
	                android.util.Log.d(TAG, msg+getRegid());
	            }
	        }.execute(null, null, null);
	    }

	    public static void setRegid(String regid_in) {
	        regid = regid_in;
	    }

	    private void storeRegistrationId(Context context, String regId) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        int appVersion = getAppVersion(context);
	        android.util.Log.i(TAG, "Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(PROPERTY_REG_ID, regId);
	        editor.putInt(PROPERTY_APP_VERSION, appVersion);
	        // commit writes to storage before returning, on the background thread.
	        editor.commit();
	    }
	    
	    public GcmManager(CyriDorAppBase app) {
	    	
	    	mApp = app;
	    	PROJECT_NUMBER = mApp.getResources().getString(R.string.gcm_project_number);
	    	
	    }
	    
	   
	    
	    	/**
	    	 * Both builders leave the ID out when it is null or empty and then return an empty
	    	 * object; this form puts it under "key".
	    	 */
	    	public JSONObject getAppNotifyJSON() throws JSONException {
	    	JSONObject gcm = new JSONObject();
		    if (regid != null && !regid.isEmpty()) {
		    	gcm.put("key", regid);
		    }
	    	return gcm;
	    }
	    
    	/**
    	 * Puts platform 1 and the ID under "data".
    	 */
    	public JSONObject getNotifyJSON() throws JSONException {
	    	JSONObject gcm = new JSONObject();
		    if(regid != null && !regid.isEmpty()) {
		    	gcm.put("platform", 1);
		    	gcm.put("data", regid);
		    }
		    
	    	return gcm;
	    }

	    public String getRegistrationId(Context context) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	        if (registrationId.isEmpty()) {
	            android.util.Log.i(TAG, "Registration not found.");
	            return "";
	        }
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            android.util.Log.i(TAG, "App version changed.");
	            return "";
	        }
	        android.util.Log.i(TAG, "Registration found.");
	        return registrationId;
	    }


	    /**
	     * After this call regid is never null; until background registration finishes it is empty,
	     * and both notify JSON methods leave it out.
	     */
	    public void register(Activity activity) {
	        // When the check fails, regid and gcm keep whatever values they had.
	        if (checkPlayServices(activity)) {
	            gcm = GoogleCloudMessaging.getInstance(mApp);
	            // Read through mApp rather than the activity, giving the same preference file
	            // storeRegistrationId writes.
	            regid = getRegistrationId(mApp);

	            if (regid.isEmpty()) {
	                registerInBackground();
	            } else
	                android.util.Log.d(TAG, getRegid());
	        } else {
	            android.util.Log.i(TAG, "No valid Google Play Services APK found.");
	        }
	    }

		@Override
		public int handleFailure(String method, Object aTag, int statusCode) {
			return 0;
		}

		@Override
		public void handleSuccess(String method, Object aTag, JSONObject jresults) {
			
		}
	
}
