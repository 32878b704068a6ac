/*
 * Binds NpsScoreFragment's score RadioGroup and send button from the inflated layout into the
 * fragment's fields. Send clicks go through a debounced listener to target.onClickEvent, and reset
 * nulls both fields so they do not outlive the view.
 */
package com.obmeza.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class NpsScoreFragment$$ViewInjector<T extends NpsScoreFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radiogroup_nps_score, "field 'mScoreRadioGroup'");
    target.mScoreRadioGroup = finder.castView(view, R.id.radiogroup_nps_score, "field 'mScoreRadioGroup'");
    view = finder.findRequiredView(source, R.id.action_send, "field 'mSendButton' and method 'onClickEvent'");
    target.mSendButton = finder.castView(view, R.id.action_send, "field 'mSendButton'");
    // Only the send button is wired here, so this listener's calls reach onClickEvent with the
    // action_send id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onClickEvent(view);
        }
      });
  }

  @Override public void reset(T target) {
    target.mScoreRadioGroup = null;
    target.mSendButton = null;
  }
}
