package com.obmeza.android.ui.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a card number in blocks of four digits while it is typed: "4111111111111111" reads
 * "4111 1111 1111 1111" with a space as separator. Anything that is not a digit is dropped. The
 * caret stays after the same digit it followed, and deleting a separator also deletes the digit
 * before it, since the separator alone would come straight back.
 */
public class CreditCardEditMask implements TextWatcher {

    private static final int GROUP_SIZE = 4;

    private final EditText editText;
    private final char separator;
    /** Set while this watcher rewrites the text, so its own change is not handled again. */
    private boolean selfChange;
    private boolean deletingSeparator;

    public CreditCardEditMask(EditText editText, char separator) {
        this.editText = editText;
        this.separator = separator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!selfChange) {
            deletingSeparator = count == 1 && after == 0 && s.charAt(start) == separator;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        int cursor = editText.getSelectionEnd();
        if (cursor < 0 || cursor > s.length()) {
            cursor = s.length();
        }
        StringBuilder digits = new StringBuilder();
        int digitsBeforeCursor = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                if (i < cursor) {
                    digitsBeforeCursor++;
                }
            }
        }
        if (deletingSeparator && digitsBeforeCursor > 0) {
            digits.deleteCharAt(digitsBeforeCursor - 1);
            digitsBeforeCursor--;
        }
        deletingSeparator = false;

        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0) {
                formatted.append(separator);
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            selfChange = true;
            try {
                s.replace(0, s.length(), formatted);
            } finally {
                selfChange = false;
            }
        }
        // After n digits come (n - 1) / 4 separators: the caret never lands before a separator
        // that follows a full group, so the next digit starts the next group.
        int position = digitsBeforeCursor == 0 ? 0
                : digitsBeforeCursor + (digitsBeforeCursor - 1) / GROUP_SIZE;
        editText.setSelection(Math.min(position, editText.getText().length()));
    }
}
