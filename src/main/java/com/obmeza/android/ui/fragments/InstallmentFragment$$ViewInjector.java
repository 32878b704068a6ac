/*
 * Binds InstallmentFragment's three view fields from a root view by id, and clears them again.
 * findRequiredView fails with an error naming the field when an id is missing, and castView casts
 * the view to the field's declared type. The arrow field is a plain View, so it needs no cast.
 * reset sets all three fields to null once the view is gone.
 */
package com.obmeza.android.ui.fragments;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class InstallmentFragment$$ViewInjector<T extends com.obmeza.android.ui.fragments.InstallmentFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spinner_installment, "field 'mSpinner'");
    target.mSpinner = finder.castView(view, R.id.spinner_installment, "field 'mSpinner'");
    view = finder.findRequiredView(source, R.id.text_tooltip, "field 'mTooltipText'");
    target.mTooltipText = finder.castView(view, R.id.text_tooltip, "field 'mTooltipText'");
    view = finder.findRequiredView(source, R.id.image_tooltip_arrow, "field 'mTooltipArrow'");
    target.mTooltipArrow = view;
  }

  @Override public void reset(T target) {
    target.mSpinner = null;
    target.mTooltipText = null;
    target.mTooltipArrow = null;
  }
}
