package com.cyridor.app.payment.util;

import android.text.Editable;
import android.text.TextWatcher;

public class CardDateFormatWatcher implements TextWatcher {

    private final static char frontslash = '/';

    @Override
    public void afterTextChanged(Editable s) {

        /* drop every / that is not after a pair of digits, and a trailing / */

        int i = 0;
        while (i < s.length()) {
            // A slash survives only at index 2, 5, 8… ((i + 1) divisible by 3) and never as the
            // last character. Deleting shifts the text, so i advances only when nothing was
            // removed.
            if (frontslash == s.charAt(i) && (((i + 1) % 3) != 0 || (i + 1) == s.length())) {
                s.delete(i, i + 1);
            } else {
                i++;
            }
        }

        /* put a / in front of a digit standing where a / belongs */
        String digits = "0123456789";
        // "1225" becomes "12/25", and a trailing "12/" becomes "12". Edits made here fire this
        // watcher again.
        for (i = 2; i < s.length(); i += 3) {
            if (digits.indexOf(s.charAt(i)) >= 0) {
                s.insert(i, "/");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }
}
