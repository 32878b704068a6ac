package com.obmeza.android.ui.handlers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the text of a field on one line: each line break typed or pasted becomes a space, or is
 * dropped where a space is already beside it or nothing comes before it, so "Entrega\natrasou"
 * reads "Entrega atrasou" and an Enter at the end adds nothing. The caret stays after the same
 * character it followed.
 */
public class LineBreakTextWatcher implements TextWatcher {

    private final EditText editText;
    /** Set while this watcher rewrites the text, so its own change is not handled again. */
    private boolean selfChange;

    public LineBreakTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        String text = s.toString();
        if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return;
        }
        int cursor = editText.getSelectionEnd();
        if (cursor < 0 || cursor > text.length()) {
            cursor = text.length();
        }
        StringBuilder cleaned = new StringBuilder(text.length());
        int newCursor = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                boolean spaceBefore = cleaned.length() == 0
                        || Character.isWhitespace(cleaned.charAt(cleaned.length() - 1));
                boolean spaceAfter = i + 1 >= text.length() || Character.isWhitespace(text.charAt(i + 1));
                if (spaceBefore || spaceAfter) {
                    c = 0;
                } else {
                    c = ' ';
                }
            }
            if (c != 0) {
                cleaned.append(c);
            }
            if (i < cursor) {
                newCursor = cleaned.length();
            }
        }
        selfChange = true;
        try {
            s.replace(0, s.length(), cleaned);
        } finally {
            selfChange = false;
        }
        editText.setSelection(Math.min(newCursor, editText.getText().length()));
    }
}
