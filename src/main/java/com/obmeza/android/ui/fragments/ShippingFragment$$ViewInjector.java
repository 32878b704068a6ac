/*
 * Binds ShippingFragment's views for ButterKnife: inject finds each required view by id in source,
 * casts it into the matching field, and wires the in-hands text to onClickEvent through a
 * debouncing listener. reset nulls the four fields again. ShippingFragment calls inject in
 * onCreateView and reset in onDestroyView.
 */
package com.obmeza.android.ui.fragments;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class ShippingFragment$$ViewInjector<T extends com.obmeza.android.ui.fragments.ShippingFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the given description when the id is absent, so each layout
    // ShippingFragment inflates must hold all five ids.
    view = finder.findRequiredView(source, R.id.compound_correios, "field 'mCorreiosCompound'");
    target.mCorreiosCompound = finder.castView(view, R.id.compound_correios, "field 'mCorreiosCompound'");
    view = finder.findRequiredView(source, R.id.image_shipping_disabled, "field 'mDisabledImage'");
    target.mDisabledImage = finder.castView(view, R.id.image_shipping_disabled, "field 'mDisabledImage'");
    view = finder.findRequiredView(source, R.id.compound_in_hands, "field 'mInHandsCompound'");
    target.mInHandsCompound = finder.castView(view, R.id.compound_in_hands, "field 'mInHandsCompound'");
    view = finder.findRequiredView(source, R.id.image_shipping_in_hands_disabled, "field 'mInHandsDisabledImage'");
    target.mInHandsDisabledImage = finder.castView(view, R.id.image_shipping_in_hands_disabled, "field 'mInHandsDisabledImage'");
    view = finder.findRequiredView(source, R.id.text_shipping_in_hands, "method 'onClickEvent'");
    // The debouncing listener ignores a click that follows another one too quickly.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener stays on the old view.
   */
  @Override public void reset(T target) {
    target.mCorreiosCompound = null;
    target.mDisabledImage = null;
    target.mInHandsCompound = null;
    target.mInHandsDisabledImage = null;
  }
}
