/*
 * Binds the NpsReasonFragment layout's views to the fragment's fields and wires their clicks.
 * inject looks up each view by id in source through the Finder, casts it and stores it in the
 * matching target field. The 'Outro' edit button and the send button also get debounced click
 * listeners that forward to target.onClickEvent. reset nulls all six fields, so inject must run
 * once the layout is inflated and reset once it is torn down.
 */
package com.obmeza.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class NpsReasonFragment$$ViewInjector<T extends NpsReasonFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout; the text argument names the
    // field in that failure.
    view = finder.findRequiredView(source, R.id.radiogroup_nps_reason, "field 'mReasonRadioGroup'");
    target.mReasonRadioGroup = finder.castView(view, R.id.radiogroup_nps_reason, "field 'mReasonRadioGroup'");
    view = finder.findRequiredView(source, R.id.compound_nps_other, "field 'mOtherRadio'");
    target.mOtherRadio = finder.castView(view, R.id.compound_nps_other, "field 'mOtherRadio'");
    view = finder.findRequiredView(source, R.id.edit_nps_other, "field 'mOtherOptionEdit'");
    target.mOtherOptionEdit = finder.castView(view, R.id.edit_nps_other, "field 'mOtherOptionEdit'");
    view = finder.findRequiredView(source, R.id.button_nps_other, "field 'mEditButton' and method 'onClickEvent'");
    target.mEditButton = finder.castView(view, R.id.button_nps_other, "field 'mEditButton'");
    // Both clickable views share target.onClickEvent, which tells them apart by view id; the
    // debouncing listener drops rapid repeat clicks.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onClickEvent(view);
        }
      });
    view = finder.findRequiredView(source, R.id.text_character_count, "field 'mCharCountText'");
    target.mCharCountText = finder.castView(view, R.id.text_character_count, "field 'mCharCountText'");
    view = finder.findRequiredView(source, R.id.action_send, "field 'mActionButton' and method 'onClickEvent'");
    target.mActionButton = finder.castView(view, R.id.action_send, "field 'mActionButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onClickEvent(view);
        }
      });
  }

  /**
   * Clearing every field keeps the fragment from holding the destroyed view hierarchy after its
   * view is gone.
   */
  @Override public void reset(T target) {
    target.mReasonRadioGroup = null;
    target.mOtherRadio = null;
    target.mOtherOptionEdit = null;
    target.mEditButton = null;
    target.mCharCountText = null;
    target.mActionButton = null;
  }
}
