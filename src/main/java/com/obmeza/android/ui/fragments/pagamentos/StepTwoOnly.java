/*
 * Collects a package's width, height, length and weight, and hosts a child ShippingFragment in
 * R.id.fragment_shipping. Every edit in the four fields re-runs the dimension check, which enables
 * or disables the child's Correios option. isValid then combines the entered values with the
 * option the child has selected. The child is created only on a fresh start and is looked up by
 * tag after recreation, so mShippingFragment stays null until onViewCreated has run. Views are
 * bound in onCreateView and released in onDestroyView.
 */
package com.obmeza.android.ui.fragments.pagamentos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obmeza.android.R;
import com.obmeza.android.ui.fragments.ShippingFragment;

public final class StepTwoOnly extends Fragment {
    public static final String TAG = StepTwoOnly.class.getName();
    @InjectView(R.id.image_step2)
    ImageView mImageView;
    @InjectView(R.id.edit_width)
    EditText mWidthEdit;
    @InjectView(R.id.edit_height)
    EditText mHeightEdit;
    @InjectView(R.id.edit_length)
    EditText mLengthEdit;
    @InjectView(R.id.edit_weight)
    EditText mWeightEdit;
    private ShippingFragment mShippingFragment;
    /**
     * Holds the name of the first dimension over its limit. Only isProductDimensionsAcceptable
     * sets it, and nothing resets it, so it keeps its last value after a later check passes. It is
     * null before any check fails.
     */
    private String errorReason;
    private int mUserViewCount;

    /**
     * A single watcher is shared by all four fields, because each change re-reads every field
     * rather than only the edited text.
     */
    private final ValidationTextWatcher mValidationTextWatcher = new ValidationTextWatcher();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagamento_step_2_, container, false);

        // The @InjectView fields stay null until this binding runs.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key reads as false, so the step_2 image is set only when the caller passes
            // true; otherwise the layout's own image stays.
            boolean stepNumber = arguments.getBoolean(StepTwoOnly.ARGS.STEP_NUMBER);
            if (stepNumber) {
                mImageView.setImageResource(R.drawable.step_2);
            }
        }

        showShippingView(savedInstanceState);
    }

    /**
     * After recreation the child manager has already restored the child, so it is found by tag;
     * adding it again would put a second copy in the container.
     */
    private void showShippingView(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mShippingFragment = ShippingFragment.newInstance(false, false, true, true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_shipping, mShippingFragment, ShippingFragment.TAG).
                    commit();
        } else {
            mShippingFragment = (ShippingFragment) getChildFragmentManager().
                    findFragmentByTag(ShippingFragment.TAG);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listeners are attached after onViewCreated has assigned mShippingFragment.
        mWidthEdit.addTextChangedListener(mValidationTextWatcher);
        mHeightEdit.addTextChangedListener(mValidationTextWatcher);
        mLengthEdit.addTextChangedListener(mValidationTextWatcher);
        mWeightEdit.addTextChangedListener(mValidationTextWatcher);
    }

    /**
     * Accepts only if length, height and width are each at most 105 and weight is at most 30000.
     * For example, 100/50/40/2000 passes, while a width of 106 fails and sets errorReason to
     * width. An empty or non-numeric field throws NumberFormatException, which returns false
     * without touching errorReason.
     */
    private boolean isProductDimensionsAcceptable() {
        boolean isAcceptable = false;
        try {
            final int maxLength = 105;
            final int maxWeight = 30000;
            int length = Integer.parseInt(mLengthEdit.getText().toString());
            int height = Integer.parseInt(mHeightEdit.getText().toString());
            int width = Integer.parseInt(mWidthEdit.getText().toString());
            int weight = Integer.parseInt(mWeightEdit.getText().toString());

            boolean acceptableLength = length <= maxLength;
            boolean acceptableHeight = height <= maxLength;
            boolean acceptableWidth = width <= maxLength;
            boolean acceptableWeight = weight <= maxWeight;

            isAcceptable = acceptableLength && acceptableHeight && acceptableWidth && acceptableWeight;
            // Only the first failure in this order is recorded, even when several dimensions
            // exceed their limits.
            if (!acceptableWidth) {
                this.errorReason = "width";
            } else if (!acceptableLength) {
                this.errorReason = "length";
            } else if (!acceptableHeight) {
                this.errorReason = "height";
            } else if (!acceptableWeight) {
                this.errorReason = "weight";
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return isAcceptable;
    }

    /**
     * The dimensions matter only when isCorreiosOptionSelected is true, and then all four must be
     * non-zero. The limits are not rechecked here. mShippingFragment is dereferenced before the
     * visibility check, so onViewCreated must have run.
     */
    public boolean isValid() {
        boolean validShippingData = (!mShippingFragment.isCorreiosOptionSelected())
                || (getWidth() != 0 && getHeight() != 0 && getLength() != 0 && getWeight() != 0);
        return validShippingData && isShippingFragmentVisible() && mShippingFragment.isOptionSelected();
    }

    /**
     * True only once the child exists and is attached to this fragment.
     */
    private boolean isShippingFragmentVisible() {
        return mShippingFragment != null && mShippingFragment.isAdded();
    }

    public void incrementUserView() {
        mUserViewCount++;
    }

    public int getUserViewCount() {
        return mUserViewCount;
    }

    public boolean isShipmentChecked() {
        return isShippingFragmentVisible() && mShippingFragment.isCorreiosOptionSelected();
    }

    public boolean isPaymentWithoutShipmentChecked() {
        return isShippingFragmentVisible() && mShippingFragment.isHandsOptionSelected();
    }

    /**
     * Empty text counts as 0. Any other text that is not an int, such as "12a" or a value beyond
     * int range, throws NumberFormatException. The other three getters work the same way.
     */
    public int getWidth() {
        String width = mWidthEdit.getText().toString();
        return width.isEmpty() ? 0 : Integer.parseInt(width);
    }

    public int getHeight() {
        String height = mHeightEdit.getText().toString();
        return height.isEmpty() ? 0 : Integer.parseInt(height);
    }

    public int getLength() {
        String length = mLengthEdit.getText().toString();
        return length.isEmpty() ? 0 : Integer.parseInt(length);
    }

    public int getWeight() {
        String weight = mWeightEdit.getText().toString();
        return weight.isEmpty() ? 0 : Integer.parseInt(weight);
    }

    public String getErrorReason() {
        return errorReason;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views, so they must not be used after this; mShippingFragment is kept.
        ButterKnife.reset(this);
    }

    /**
     * Works in onTextChanged, where the edited field already holds its new text.
     */
    private final class ValidationTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Until the child is attached, edits leave its option state unchanged.
            if (isShippingFragmentVisible()) {
                // checks whether the product is optimal to be sent through "Correios"
                if (isProductDimensionsAcceptable()) {
                    mShippingFragment.enableCorreiosOption();
                } else {
                    mShippingFragment.disableCorreiosOption();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Argument keys; STEP_NUMBER holds a boolean that onViewCreated reads.
     */
    public interface ARGS {
        /* boolean */
        String STEP_NUMBER = "step-number";
    }
}
