/*
 * Shows a dialog fragment where the user gives the other party of a purchase a star rating and a
 * written review. newInstance stores the purchase and the buyer flag as arguments. onCreateView
 * binds the views and disables sending, and onViewCreated fills in the avatar, message, hint and
 * listeners. The send button is enabled only while the rating is 1 to 5 and the text has a
 * non-whitespace character; onRatingChanged and the FormValidator text watcher keep this in step.
 * On send, the attached host receives the dialog and reads getRating and getReview.
 */
package com.obmeza.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.ui.handlers.CharacterCountTextWatcher;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

public class ReviewDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener {

    /**
     * Passed to the dismiss callback so that a listener shared by several dialogs can tell which
     * one closed.
     */
    public static final String TAG = ReviewDialog.class.getName();

    /**
     * Maximum shown in the character-count label and given to the counting watcher.
     */
    private static final int EDIT_MAX_LENGTH = 256;

    private static final String ARG_PURCHASE = "purchase";
    private static final String ARG_BUYER_REVIEW = "buyer-review";

    /**
     * Shared by the text listener and onRatingChanged, so both apply the same emptiness rule.
     */
    private final FormValidator mFormValidator = new FormValidator();

    private DialogDismissCallback mDismissCallback;
    private DialogSubmitCallback mSubmitCallback;

    @InjectView(R.id.rating_dialog_review)
    RatingBar mRatingBar;
    @InjectView(R.id.text_dialog_review_rating)
    TextView mRatingLevelText;
    @InjectView(R.id.edit_dialog_review)
    EditText mEditText;
    @InjectView(R.id.action_send)
    Button mSendButton;

    /**
     * Whole-star rating, which stays 0 until onRatingChanged sets it.
     */
    private int mRating;

    /**
     * Values go into the arguments bundle rather than fields, because the platform restores
     * fragment arguments when it recreates the fragment.
     */
    public static ReviewDialog newInstance(@NonNull Purchase purchase, boolean isBuyer) {
        Bundle extras = new Bundle();
        extras.putSerializable(ARG_PURCHASE, purchase);
        extras.putBoolean(ARG_BUYER_REVIEW, isBuyer);

        ReviewDialog dialog = new ReviewDialog();
        dialog.setArguments(extras);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement DialogSubmitCallback, otherwise this cast throws
        // ClassCastException.
        mSubmitCallback = (DialogSubmitCallback) activity;
    }

    /**
     * Depending on the platform level, the Activity overload, the Context overload or both may
     * run; each one sets the same callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mSubmitCallback = (DialogSubmitCallback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Only the close button, the back key or the code can close the dialog; a tap outside it
        // cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = dialog.getWindow();
        // The transparent window background lets the layout's own background give the dialog its
        // shape.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_review, container, false);

        ButterKnife.inject(this, rootView);
        // Sending starts disabled because the rating is 0 and the text is empty.
        mSendButton.setEnabled(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRatingBar.setOnRatingBarChangeListener(this);

        // The dialog requires arguments set through newInstance, because the purchase is read back
        // from them here.
        final Purchase purchase = (Purchase) getArguments().getSerializable(ARG_PURCHASE);
        showInfo(view, purchase);
        showEditTextInfo(view);
    }

    /**
     * With no submit callback, send just closes the dialog; with one, the dialog stays open and
     * the callback decides what happens next.
     */
    @OnClick({R.id.action_send, R.id.ibutton_dialog_review_close})
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.action_send:
                if (mSubmitCallback == null) {
                    dismiss();
                } else {
                    mSubmitCallback.onSubmit(this);
                }
                break;
            case R.id.ibutton_dialog_review_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Labels map to stars only when the bar's maximum equals the number of labels; otherwise
        // the method returns without changing anything.
        final String[] reviewLevels = getResources().getStringArray(R.array.review_levels);
        if (mRatingBar.getMax() != reviewLevels.length) {
            return;
        }

        // Fractional ratings are cut to whole stars, for example 3.5 becomes 3, which shows
        // reviewLevels[2].
        mRating = Float.valueOf(rating).intValue();
        switch (mRating) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Since the rating never exceeds the bar's maximum, which the check above equals
                // to the array length, mRating - 1 stays inside the array.
                mRatingLevelText.setText(reviewLevels[mRating - 1]);
                mSendButton.setEnabled(!mFormValidator.isFieldEmpty());
                break;
            // A rating of 0 clears the label and disables sending.
            default:
                mRatingLevelText.setText("");
                mSendButton.setEnabled(false);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss callback is optional and is set through setDialogDismissCallback.
        if (mDismissCallback != null) {
            mDismissCallback.onDismiss(TAG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields so the fragment holds no views after they are destroyed.
        ButterKnife.reset(this);
    }

    public void setDialogDismissCallback(DialogDismissCallback dismissCallback) {
        mDismissCallback = dismissCallback;
    }

    public int getRating() {
        return mRating;
    }

    /**
     * Returns the text as typed, without trimming, and needs the view to still exist.
     */
    public String getReview() {
        return mEditText.getText().toString();
    }

    /**
     * The seller's avatar loads without blocking and is cropped by CircleTransform. The message
     * names whom the review is about: a buyer reviews the seller, otherwise the buyer.
     */
    private void showInfo(View rootView, Purchase purchase) {
        // Profile image of seller of the purchase
        final ImageView profileImage = (ImageView) ButterKnife.findById(rootView, R.id.image_user_profile);

        final String imageProfileUrl =
                String.format("http://api.marketplace.example/v1/api/user/%s/avatar", purchase.seller.getUserId());
        Picasso.with(getActivity())
                .load(imageProfileUrl)
                .transform(new CircleTransform())
                .into(profileImage);

        // Message of the dialog
        final String msgPersonNameLabel;
        final boolean isBuyer = getArguments().getBoolean(ARG_BUYER_REVIEW);
        if (isBuyer) {
            msgPersonNameLabel = getString(R.string.seller);
        } else {
            msgPersonNameLabel = getString(R.string.buyer);
        }

        TextView msgText = (TextView) ButterKnife.findById(rootView, R.id.text_dialog_review_msg);
        msgText.setText(getString(R.string.dialog_review_msg, msgPersonNameLabel));
    }

    private void showEditTextInfo(View rootView) {
        // Set limit of EditText
        InputFilter lengthFilter = new InputFilter.LengthFilter(256);
        mEditText.setFilters(new InputFilter[]{lengthFilter});

        // Set Character count label
        final TextView characterCountText = (TextView) ButterKnife.findById(rootView, R.id.text_character_count);
        // Shows the current length, 0 on a fresh view, together with the maximum.
        characterCountText.setText(getString(R.string.character_count, mEditText.getText().length(), EDIT_MAX_LENGTH));

        // Listener to track the total characters
        mEditText.addTextChangedListener(new CharacterCountTextWatcher(characterCountText, EDIT_MAX_LENGTH));

        // Form validator
        mEditText.addTextChangedListener(mFormValidator);

        // Hint of EditText
        final String hintPersonNameLabel;
        final boolean isBuyer = getArguments().getBoolean(ARG_BUYER_REVIEW);
        // The hint names a purchase when the user is the buyer, otherwise a sale.
        if (isBuyer) {
            hintPersonNameLabel = getString(R.string.purchase);
        } else {
            hintPersonNameLabel = getString(R.string.sale);
        }
        mEditText.setHint(getString(R.string.dialog_review_field_hint, hintPersonNameLabel));
    }

    /**
     * Only onTextChanged acts; the other two callbacks are required by TextWatcher.
     */
    private final class FormValidator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, rating 0 with text "ok" stays disabled, and rating 4 with "   " stays
            // disabled because the trimmed text is empty.
            mSendButton.setEnabled(!isFieldEmpty() && mRating > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * Text made only of whitespace counts as empty.
         */
        private boolean isFieldEmpty() {
            return mEditText.getText().toString().trim().isEmpty();
        }
    }
}
