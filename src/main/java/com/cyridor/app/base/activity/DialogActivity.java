/*
 * Shows one confirm dialog as a standalone activity. newIntent packs title and message into
 * extras, and onCreate shows a CustomConfirmDialog built from them. Confirming only dismisses the
 * dialog; the activity finishes once the dialog reports OnDestroyed. If either extra is missing,
 * the activity finishes at once.
 */
package com.cyridor.app.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.cyridor.app.base.dialog.CustomConfirmDialog;

public class DialogActivity extends AppCompatActivity
{
    public static String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";
    public static String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";

    public static Intent newIntent(Context context, String title, String message)
    {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(INTENT_EXTRA_TITLE, title);
        intent.putExtra(INTENT_EXTRA_MESSAGE, message);
        // With CLEAR_TOP, if a DialogActivity is already in the task, the activities above it are
        // closed and this intent goes to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
        String message = getIntent().getStringExtra(INTENT_EXTRA_MESSAGE);

        if(title != null && message != null) {
            // Show the dialog
            final CustomConfirmDialog existing = (CustomConfirmDialog) getSupportFragmentManager().findFragmentByTag("dialog");
            // After a configuration change, the fragment manager restores the dialog under the
            // "dialog" tag. It is reused here and only its callback is attached again, since a new
            // show would add a second dialog.
            final CustomConfirmDialog customConfirmDialog = existing != null ? existing : CustomConfirmDialog.newInstance(title, message, null);
            // The callback is attached on every onCreate because a restored fragment does not keep
            // the listener that pointed at the previous activity instance.
            customConfirmDialog.setCallback(new CustomConfirmDialog.ConfirmListener() {
                @Override
                public void OnConfirm() {
                    customConfirmDialog.dismiss();
                }

                @Override
                public void OnDestroyed() {
                    DialogActivity.this.finish();
                }
            });

            if(existing == null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                customConfirmDialog.show(ft, "dialog");
            }
        } else {
            finish();
        }

    }
}
