/*
 * Keeps one text watcher per TextView, keyed by view id, and forwards each finished edit to one
 * listener along with the view and its full text. Views from the list constructor are stored but
 * not watched until watchAllViews runs. addView attaches at once, and removeView detaches a
 * watcher and forgets it.
 */
package com.obmeza.android.ui.text;

import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.List;

public class TextWatcherValidationManager {
    private final TextChangeListener mListener;
    /**
     * Keyed by getId(), so views sharing an id, including View.NO_ID, keep only the last entry.
     */
    private final SparseArray<ValidationTextWatcher> mTextWatchers = new SparseArray<>();

    public TextWatcherValidationManager(TextChangeListener listener) {
        mListener = listener;
    }

    public TextWatcherValidationManager(List<TextView> views, TextChangeListener listener) {
        for (TextView view : views) {
            ValidationTextWatcher textWatcher = new ValidationTextWatcher(view);
            // A later view with the same id replaces the earlier watcher; nothing is attached yet.
            mTextWatchers.put(view.getId(), textWatcher);
        }
        mListener = listener;
    }

    public void watchAllViews() {
        ValidationTextWatcher textWatcher;
        // TextView keeps a list of listeners, so each call attaches every stored watcher again,
        // including those added by addView. Call it once, or every edit reaches the listener more
        // than once.
        for (int i = 0; i < mTextWatchers.size(); i++) {
            textWatcher = mTextWatchers.valueAt(i);
            textWatcher.watch();
        }
    }

    /**
     * Attaches right away, unlike the list constructor. A view with an id already present replaces
     * that entry and detaches the old watcher.
     */
    public void addView(TextView textView) {
        removeView(textView.getId());
        ValidationTextWatcher textWatcher = new ValidationTextWatcher(textView);
        textWatcher.watch();
        mTextWatchers.put(textView.getId(), textWatcher);
    }

    /**
     * An id with no entry is ignored.
     */
    public void removeView(@IdRes int viewId) {
        ValidationTextWatcher textWatcher = mTextWatchers.get(viewId);
        if (textWatcher != null) {
            textWatcher.unwatch();
            mTextWatchers.remove(viewId);
        }
    }

    public interface TextChangeListener {
        void onValidationTextChanged(TextView view, String text);
    }

    private final class ValidationTextWatcher implements TextWatcher {
        private final TextView mView;

        private ValidationTextWatcher(TextView view) {
            mView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs once the edit is complete and passes the whole current text, not just the
            // changed range.
            mListener.onValidationTextChanged(mView, s.toString());
        }

        private void watch() {
            mView.addTextChangedListener(this);
        }

        public void unwatch() {
            mView.removeTextChangedListener(this);
        }
    }
}
