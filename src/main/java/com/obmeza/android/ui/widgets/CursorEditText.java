package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that reports every move of its caret or selection to an OnSelectionChangedListener.
 */
public class CursorEditText extends AppCompatEditText {

    /** Hears the new selection after each change; start equals end when it is a plain caret. */
    public interface OnSelectionChangedListener {
        void onCursorChange(CursorEditText editText, int selStart, int selEnd);
    }

    private OnSelectionChangedListener selectionChangedListener;

    public CursorEditText(Context context) {
        super(context);
    }

    public CursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CursorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Also called by the superclass constructor, before the listener can be set.
        if (selectionChangedListener != null) {
            selectionChangedListener.onCursorChange(this, selStart, selEnd);
        }
    }
}
