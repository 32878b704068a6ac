package com.obmeza.android.ui.handlers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.obmeza.android.R;

/**
 * Keeps a counter label in step with a text field: after every edit the label shows the
 * R.string.character_count text for the current length and the maximum, the same text the
 * screens put there before the first edit.
 */
public class CharacterCountTextWatcher implements TextWatcher {

    private final TextView countText;
    private final int maxLength;

    public CharacterCountTextWatcher(TextView countText, int maxLength) {
        this.countText = countText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        countText.setText(countText.getContext().getString(R.string.character_count, s.length(), maxLength));
    }
}
