/*
 * Binds the activity's balance TextView: inject finds the required amount view by id through the
 * ButterKnife finder and casts it into the target field, and reset sets that field back to null.
 */
package com.obmeza.android.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class MyEventsActivity$$ViewInjector<T extends MyEventsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.amount, "field 'amount'");
    target.amount = finder.castView(view, R.id.amount, "field 'amount'");
  }

  @Override public void reset(T target) {
    target.amount = null;
  }
}
