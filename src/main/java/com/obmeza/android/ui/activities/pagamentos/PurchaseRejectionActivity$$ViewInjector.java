/*
 * Binds PurchaseRejectionActivity's annotated view fields to the views with matching ids and wires
 * its two click targets to onClickEvent. inject finds each required view in the given source,
 * casts it to the field's type and stores it; reset sets the same fields back to null.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class PurchaseRejectionActivity$$ViewInjector<T extends com.obmeza.android.ui.activities.pagamentos.PurchaseRejectionActivity> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView call fails with an error naming the field when its id is absent, so a
   * missing view stops injection instead of leaving a null field.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainerView'");
    target.mContainerView = view;
    view = finder.findRequiredView(source, R.id.radiogroup_purchase_rejection, "field 'mRadioGroup'");
    target.mRadioGroup = finder.castView(view, R.id.radiogroup_purchase_rejection, "field 'mRadioGroup'");
    view = finder.findRequiredView(source, R.id.compound_other, "field 'mOtherRadio'");
    target.mOtherRadio = finder.castView(view, R.id.compound_other, "field 'mOtherRadio'");
    view = finder.findRequiredView(source, R.id.edit_purchase_rejection_other, "field 'mOtherEdit'");
    target.mOtherEdit = finder.castView(view, R.id.edit_purchase_rejection_other, "field 'mOtherEdit'");
    view = finder.findRequiredView(source, R.id.button_purchase_rejection_other, "field 'mEditButton' and method 'onClickEvent'");
    target.mEditButton = finder.castView(view, R.id.button_purchase_rejection_other, "field 'mEditButton'");
    // The debouncing listener ignores clicks that follow too closely on one it just handled, so a
    // quick double tap reaches onClickEvent once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickEvent(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.text_character_count, "field 'mCharCountText'");
    target.mCharCountText = finder.castView(view, R.id.text_character_count, "field 'mCharCountText'");
    view = finder.findRequiredView(source, R.id.action_reject, "field 'mActionButton' and method 'onClickEvent'");
    target.mActionButton = finder.castView(view, R.id.action_reject, "field 'mActionButton'");
    // The reject button shares onClickEvent with the edit button; the activity tells them apart by
    // view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickEvent(p0);
      }
    });
  }

  /**
   * Only the field references are dropped; the click listeners set in inject remain on the views.
   */
  @Override public void reset(T target) {
    target.mContainerView = null;
    target.mRadioGroup = null;
    target.mOtherRadio = null;
    target.mOtherEdit = null;
    target.mEditButton = null;
    target.mCharCountText = null;
    target.mActionButton = null;
  }
}
