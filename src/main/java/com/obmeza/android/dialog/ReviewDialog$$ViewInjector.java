/*
 * Binds the review dialog's rating bar, rating label, text field and send button to its fields,
 * and routes clicks on the send and close buttons to its onClickEvent method. inject looks up each
 * id in the source view and fails if any required view is missing. Both buttons use debouncing
 * listeners, and the dialog tells them apart by view id. reset nulls the four view fields so the
 * dialog stops holding its views once they are gone.
 */
package com.obmeza.android.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class ReviewDialog$$ViewInjector<T extends ReviewDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rating_dialog_review, "field 'mRatingBar'");
    target.mRatingBar = finder.castView(view, R.id.rating_dialog_review, "field 'mRatingBar'");
    view = finder.findRequiredView(source, R.id.text_dialog_review_rating, "field 'mRatingLevelText'");
    target.mRatingLevelText = finder.castView(view, R.id.text_dialog_review_rating, "field 'mRatingLevelText'");
    view = finder.findRequiredView(source, R.id.edit_dialog_review, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.edit_dialog_review, "field 'mEditText'");
    // The description names both the field and the method, so an error for a missing action_send
    // view reports both of its uses.
    view = finder.findRequiredView(source, R.id.action_send, "field 'mSendButton' and method 'onClickEvent'");
    target.mSendButton = finder.castView(view, R.id.action_send, "field 'mSendButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    // The close button is bound for clicks only, so no field keeps a reference to it.
    view = finder.findRequiredView(source, R.id.ibutton_dialog_review_close, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  /**
   * Only fields are cleared here, because the close button has no field.
   */
  @Override public void reset(T target) {
    target.mRatingBar = null;
    target.mRatingLevelText = null;
    target.mEditText = null;
    target.mSendButton = null;
  }
}
