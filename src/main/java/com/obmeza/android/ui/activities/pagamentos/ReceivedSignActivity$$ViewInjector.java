/*
 * Binds ReceivedSignActivity's annotated view fields from the layout and routes submit-button
 * clicks to onClickEvent; reset nulls those fields again.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;
import com.obmeza.android.ui.widgets.CursorEditText;

public class ReceivedSignActivity$$ViewInjector<T extends com.obmeza.android.ui.activities.pagamentos.ReceivedSignActivity>
        implements ButterKnife.Injector<T> {
    /**
     * Each lookup gets a description naming the target field, used in the error if the view is
     * absent; castView then assigns the view with the field's type.
     */
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.text_received_sign_pin, "field 'mPinText'");
        target.mPinText = finder.castView(view, R.id.text_received_sign_pin, "field 'mPinText'");
        view = finder.findRequiredView(source, R.id.edit_received_sign_pin_1, "field 'mPinEdit1'");
        target.mPinEdit1 = finder.castView(view, R.id.edit_received_sign_pin_1, "field 'mPinEdit1'");
        view = finder.findRequiredView(source, R.id.edit_received_sign_pin_2, "field 'mPinEdit2'");
        target.mPinEdit2 = finder.castView(view, R.id.edit_received_sign_pin_2, "field 'mPinEdit2'");
        view = finder.findRequiredView(source, R.id.edit_received_sign_pin_3, "field 'mPinEdit3'");
        target.mPinEdit3 = finder.castView(view, R.id.edit_received_sign_pin_3, "field 'mPinEdit3'");
        view = finder.findRequiredView(source, R.id.edit_received_sign_pin_4, "field 'mPinEdit4'");
        target.mPinEdit4 = finder.castView(view, R.id.edit_received_sign_pin_4, "field 'mPinEdit4'");
        // The submit button is found once and used for both the field and the click binding.
        view = finder.findRequiredView(source, R.id.action_submit, "field 'mSubmitButton' and method 'onClickEvent'");
        target.mSubmitButton = finder.castView(view, R.id.action_submit, "field 'mSubmitButton'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View p0
                    ) {
                        target.onClickEvent(p0);
                    }
                });
    }

    @Override
    public void reset(T target) {
        target.mPinText = null;
        target.mPinEdit1 = null;
        target.mPinEdit2 = null;
        target.mPinEdit3 = null;
        target.mPinEdit4 = null;
        target.mSubmitButton = null;
    }
}
