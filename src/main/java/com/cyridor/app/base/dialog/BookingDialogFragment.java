/*
 * Base for the booking-flow dialogs: each dialog it creates has no title bar, ignores touches
 * outside it and uses the booking-flow animation style. Showing is skipped when the fragment
 * manager already holds a fragment under the same tag. Subclasses may fill mCustomToolbar.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.cyridor.app.R;
import com.cyridor.app.base.CustomToolbar;

public abstract class BookingDialogFragment extends DialogFragment {
	protected CustomToolbar mCustomToolbar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before any content is set, which is why it comes
        // right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
        return dialog;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void show(FragmentManager manager, String tag) {
        // Skips a second dialog when one with this tag is already added, for example after a
        // double tap.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

}
