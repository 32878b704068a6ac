package com.obmeza.android.ui.fragments.pagamentos;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for digit fields. In a mask each '#' takes one digit and every other character is
 * put in as typed, so "###.###.###-##" turns "12345678901" into "123.456.789-01".
 */
public final class Mask {

    private Mask() {
    }

    /**
     * The watcher keeps only the digits of the text, at most as many as the mask has '#', and
     * writes them back formatted with the cursor at the end. A literal is added only in front of
     * a following digit, so deleting backwards over "123." gives "123" and not "123." again.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below calls this watcher again; that call only clears the flag.
                if (isUpdating) {
                    isUpdating = false;
                    return;
                }

                final String formatted = format(mask, unmask(s.toString()));
                if (!formatted.equals(s.toString())) {
                    isUpdating = true;
                    editText.setText(formatted);
                    editText.setSelection(editText.getText().length());
                }
            }
        };
    }

    private static String unmask(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    private static String format(String mask, String digits) {
        StringBuilder result = new StringBuilder();
        StringBuilder pendingLiterals = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                result.append(pendingLiterals).append(digits.charAt(next++));
                pendingLiterals.setLength(0);
            } else {
                pendingLiterals.append(m);
            }
        }
        return result.toString();
    }
}
