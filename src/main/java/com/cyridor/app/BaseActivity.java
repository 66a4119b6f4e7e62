/*
 * Base screen that checks Google Play Services, registers itself with the application's GCM
 * manager on creation, and can open a dialog activity from a title and message carried in its
 * launching intent. newIntent writes those two extras and onCreate reads them back.
 */
package com.cyridor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.DialogActivity;
import com.cyridor.app.base.activity.CyriDorBase;

public class BaseActivity extends CyriDorBase {
    public static String INTENT_EXTRA_OPENING_ALERT_TITLE = "INTENT_EXTRA_OPENING_ALERT_TITLE";
    public static String INTENT_EXTRA_OPENING_ALERT_MESSAGE = "INTENT_EXTRA_OPENING_ALERT_MESSAGE";

    public static Intent newIntent(Context context, String title, String message) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra(INTENT_EXTRA_OPENING_ALERT_TITLE, title);
        intent.putExtra(INTENT_EXTRA_OPENING_ALERT_MESSAGE, message);
        // CLEAR_TOP: if this activity is already in the task, the activities above it are closed
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The availability check runs before super.onCreate. Any status other than SUCCESS shows
        // an error dialog with request code 1, and creation still continues.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
        }
        super.onCreate(savedInstanceState);
        CyriDorAppBase app = (CyriDorAppBase) getApplication();
        // The application object is cast to CyriDorAppBase, so any other Application class fails
        // here.
        app.getGcmManager().register(this);

        String openingDialogTitle = getIntent().getStringExtra(INTENT_EXTRA_OPENING_ALERT_TITLE);
        String openingDialogMessage = getIntent().getStringExtra(INTENT_EXTRA_OPENING_ALERT_MESSAGE);

        // The dialog opens only when both extras are present; a title without a message, or the
        // reverse, shows nothing.
        if (openingDialogTitle != null && openingDialogMessage != null) {
            startActivity(DialogActivity.newIntent(this, openingDialogTitle, openingDialogMessage));
        }
    }

    protected void onPause() {
        super.onPause();

    }

    protected void onResume() {


        super.onResume();

    }

    protected void onDestroy() {
        super.onDestroy();

    }

}
