package com.cyridor.app.base.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.cyridor.app.base.CyriDorAppBase;

import java.util.ArrayList;

/**
 * The sole purpose of this class is to abstract away all the google api connection code.
 */
abstract public class GoogleAPIActionBarActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    // Unique tag for the error dialog fragment
    private static final String DIALOG_ERROR = "dialog_error";
    // Bool to track whether the app is already resolving an error
    private boolean 	mResolvingError = false;
    /**
     * Bundle key that keeps mResolvingError across recreation, so a rotation during a resolution
     * does not start a second one.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";


    public static enum GoogleAPIEvent
    {
        GOOGLE_API_STATE_CHANGED
    }

    public interface GoogleAPIEventListener
    {
        void onGoogleAPIEvent(GoogleAPIEvent event);
    }

    public static enum GoogleAPIState
    {
        DISCONNECTED, // Initial state
        CONNECTION_FAILED, // Connection to google api failed
        CONNECTED,	// The google api is up and available
        CONNECTION_INTERRUPTED // The connection has been suspended
    }

    private GoogleApiClient			mGoogleApiClient;
    private GoogleAPIState				mState;
    private ArrayList<GoogleAPIEventListener> mListeners;
    private UiLifecycleHelper			mUIHelper;

    /**
     * Starts DISCONNECTED with no listeners; after that, the connection callbacks and onStop
     * change the state.
     */
    public GoogleAPIActionBarActivity()
    {
        mState = GoogleAPIState.DISCONNECTED;
        mListeners = new ArrayList<>();
    }

    /**
     * Listeners are called in the order they were added, on the calling thread. A listener must
     * not add or remove listeners inside the callback, or the loop throws
     * ConcurrentModificationException.
     */
    private void notifyGoogleAPIEventListeners(GoogleAPIEvent event)
    {
        for(GoogleAPIEventListener listener:this.mListeners) {
            listener.onGoogleAPIEvent(event);
        }
    }

    /**
     * Notifies only on a real change. The event carries no state, so listeners read
     * getGoogleAPIState.
     */
    private void setGoogleAPIState(GoogleAPIState state)
    {
        if (state != mState) {
            mState = state;
            notifyGoogleAPIEventListeners(GoogleAPIEvent.GOOGLE_API_STATE_CHANGED);
        }
    }

    public void addListener(GoogleAPIEventListener listener)
    {
        // A listener that is already present (by equals) is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public GoogleAPIState getGoogleAPIState()
    {
        return mState;
    }

    public GoogleApiClient getGoogleApiClient()
    {
        // Null until onCreate has run.
        return mGoogleApiClient;
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode)
    {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Called from ErrorDialogFragment.onDismiss. Clearing the flag lets the next onStart connect
     * again.
     */
    public void onDialogDismissed()
    {
        mResolvingError = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Cleared whatever the result. It reconnects only on RESULT_OK, and only if not
            // already connecting or connected.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }

        // Every result, including unrelated request codes, goes to the Facebook helper so its
        // login flow can complete.
        mUIHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        setGoogleAPIState(GoogleAPIState.CONNECTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // The state is set first, so listeners see CONNECTION_FAILED even when a resolution
        // follows.
        setGoogleAPIState(GoogleAPIState.CONNECTION_FAILED);
        // Do not attempt to resolve an error if one is already in progress
        if (mResolvingError) {

        } else if (result.hasResolution()) {
            try {
                // Set before starting the resolution activity: covering this activity triggers
                // onStop and later onStart, and the flag stops onStart from reconnecting.
                // onActivityResult then handles the reconnect.
                mResolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            // Stays true until the error dialog is dismissed.
            mResolvingError = true;
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        setGoogleAPIState(GoogleAPIState.CONNECTION_INTERRUPTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // Facebook session changes are forwarded to the app's session manager. The helper needs
        // every lifecycle callback mirrored below.
        mUIHelper = new UiLifecycleHelper(this, new Session.StatusCallback()
        {
            @Override
            public void call(Session session, SessionState state, Exception exception)
            {
                ((CyriDorAppBase) getApplication()).getClientSessionManager().onFacebookSessionStateChange(session, state, exception);
            }
        });
        mUIHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mUIHelper.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUIHelper.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUIHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        mUIHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // While a resolution is in progress, connecting is left to onActivityResult.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop()
    {
        // Disconnected on every stop, matched by the connect in onStart.
        mGoogleApiClient.disconnect();
        setGoogleAPIState(GoogleAPIState.DISCONNECTED);
        super.onStop();
    }

    public void removeListener(GoogleAPIEventListener listener)
    {
        mListeners.remove(listener);
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment
    {
        /**
         * Public no-argument constructor so the framework can recreate the fragment; the error
         * code travels in the arguments.
         */
        public ErrorDialogFragment()
        {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Using the same request code routes the dialog's resolution result to the
            // REQUEST_RESOLVE_ERROR branch of onActivityResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((GoogleAPIActionBarActivity) getActivity()).onDialogDismissed();
        }
    }

}
