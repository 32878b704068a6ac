/*
 * Binds the activity's five EditText fields and two help Buttons to their views by id, and wires
 * both help buttons and the order button to onClickEvent. inject must run after the layout is
 * inflated. reset sets the fields to null again but leaves the click listeners on the views.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class CreditCardFormActivity$$ViewInjector<T extends com.obmeza.android.ui.activities.pagamentos.CreditCardFormActivity>
        implements ButterKnife.Injector<T> {
    /**
     * Each lookup goes through findRequiredView, which fails with the given description when the
     * id is absent. It then goes through castView, which fails with that description when the view
     * has another type.
     */
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        //noinspection unchecked
        target.holderNameEdit = (android.widget.EditText) finder
                .castView((View) finder.findRequiredView(source, R.id.edit_holder_name,
                        "field 'holderNameEdit'"), R.id.edit_holder_name, "field 'holderNameEdit'");
        //noinspection unchecked
        target.holderCpfEdit = (android.widget.EditText) finder
                .castView((View) finder.findRequiredView(source, R.id.edit_holder_cpf,
                        "field 'holderCpfEdit'"), R.id.edit_holder_cpf, "field 'holderCpfEdit'");
        //noinspection unchecked
        target.creditCardEdit = (android.widget.EditText) finder
                .castView((View) finder.findRequiredView(source, R.id.edit_credit_card,
                        "field 'creditCardEdit'"), R.id.edit_credit_card, "field 'creditCardEdit'");
        //noinspection unchecked
        target.cvcEdit = (android.widget.EditText) finder
                .castView((View) finder.findRequiredView(source, R.id.edit_cvc, "field 'cvcEdit'"),
                        R.id.edit_cvc, "field 'cvcEdit'");
        //noinspection unchecked
        target.expirationEdit = (android.widget.EditText) finder
                .castView((View) finder.findRequiredView(source, R.id.edit_expiration_date,
                        "field 'expirationEdit'"), R.id.edit_expiration_date, "field 'expirationEdit'");
        // One View variable is reused for the three click targets because each needs both a lookup
        // and a listener.
        View view;
        //noinspection unchecked
        view = (View) finder.findRequiredView(source, R.id.faq, "field 'faqButton' and method 'onClickEvent'");
        target.faqButton = (android.widget.Button) finder.castView(view, R.id.faq, "field 'faqButton'");
        // DebouncingOnClickListener drops clicks that arrive before the previous one has been
        // dispatched, so a double tap on the order button does not send two card requests.
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(android.view.View p0) {
                        target.onClickEvent(p0);
                    }
                });
        //noinspection unchecked
        view = (View) finder.findRequiredView(source, R.id.faq2, "field 'faqButton2' and method 'onClickEvent'");
        target.faqButton2 = (android.widget.Button) finder.castView(view, R.id.faq2, "field 'faqButton2'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(android.view.View p0) {
                        target.onClickEvent(p0);
                    }
                });
        // The order button is only wired to onClickEvent; the activity keeps no field for it.
        view = (View) finder.findRequiredView(source, R.id.button_credit_card_order, "method 'onClickEvent'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override
                    public void doClick(android.view.View p0) {
                        target.onClickEvent(p0);
                    }
                });
    }

    @Override
    public void reset(T target) {
        target.holderNameEdit = null;
        target.holderCpfEdit = null;
        target.creditCardEdit = null;
        target.cvcEdit = null;
        target.expirationEdit = null;
        target.faqButton = null;
        target.faqButton2 = null;
    }
}
