/*
 * Builds alert dialogs whose positive button passes a caller-supplied payload to a callback. The
 * static create makes a dialog from plain strings and wraps the context in the shared THEME when
 * one is set. An instance turns string resource ids into text through its context's Resources and
 * remembers the dialog it shows. Because show dismisses the remembered dialog first, only one of
 * its dialogs is open at a time.
 */
package com.cyridor.activity.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

public class RunnableAlertDialog {

    public interface AlertRunnable {
        void run(Object pData);
    }

    /**
     * Static, so a nonzero theme set once applies to every later create call from any caller.
     */
    public static int THEME = 0;
    Context               mContext;
    Resources             mResources;
    private AlertDialog mCurrentAlertDialog = null;

    public RunnableAlertDialog(final Context pContext) {
        mContext = pContext;
        mResources = pContext.getResources();
    }

    public static AlertDialog create (int pResourceIdTitle, String pMessage, String pPositiveButtonText, String pNegativeButtonText, final AlertRunnable pRunnable, final Object pData, Context pContext) {

        AlertDialog.Builder builder = null;

        if (THEME != 0) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(pContext, THEME);
            builder = new AlertDialog.Builder(contextThemeWrapper);
        } else {
            builder = new AlertDialog.Builder(pContext);
        }

        // Zero means no title, so the dialog shows only the message.
        if (pResourceIdTitle != 0) {
            builder.setTitle(pResourceIdTitle);
        }

        builder.setMessage(pMessage)
                .setCancelable(true)
                .setPositiveButton(pPositiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        // The payload is the one captured when the dialog was built, not read at
                        // click time.
                        pRunnable.run(pData);
                    }
                })
                .setNegativeButton(pNegativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // No callback runs on this path, nor when the user backs out, since the
                        // dialog is cancelable.
                        dialog.cancel();
                    }
                });

        // The dialog is returned unshown, so a caller using create directly must call show itself.
        return (builder.create());
    }



    public void dismiss() {
        if (null != mCurrentAlertDialog) {
            mCurrentAlertDialog.dismiss();
            // Clearing the field makes a repeated dismiss do nothing.
            mCurrentAlertDialog = null;
        }


    }

    public void show(int pResourceIdTitle, int pResourceIdMessage, int pResourceIdPositiveButton, int pResourceIdNegativeButton, final AlertRunnable pRunnable, final Object pData)  {
        dismiss(); // dismiss any currently open dialogs
        mCurrentAlertDialog = create(pResourceIdTitle, mResources.getString(pResourceIdMessage), mResources.getString(pResourceIdPositiveButton), mResources.getString(pResourceIdNegativeButton), pRunnable, pData, mContext);
        mCurrentAlertDialog.show();
    }
}
