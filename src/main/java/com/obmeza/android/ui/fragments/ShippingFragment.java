/*
 * Shows the Correios and in-hands shipping choices as two CompoundButtons set up from the
 * arguments that newInstance packs. onCreate picks the single-mode or normal layout, and
 * onCreateView inflates it, injects the views and hides both disabled images. onViewCreated then
 * applies each option's enabled state, the initial in-hands check and, in single-choice mode,
 * listeners that keep the two buttons opposite. The public methods read or change the selection
 * and use the injected fields, which are null again after onDestroyView.
 */
package com.obmeza.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.obmeza.android.R;
import com.obmeza.android.androidlibs.os.SystemVersion;

/**
 * Provides a set of options in order to setup the shipping features.
 * <p/>
 * Each option is composed by a {@link CompoundButton} and a descriptive
 * succinct text.
 */
public class ShippingFragment extends Fragment {

    public static final String TAG = ShippingFragment.class.getName();

    private static final String ARG_SINGLE_CHOICE_MODE = "single-choice-mode";
    private static final String ARG_CORREIOS_ENABLED = "correios-enabled";
    public static final String ARG_IN_HANDS_ENABLED = "payment-without-shipment-enabled";
    private static final String ARG_IN_HANDS_CHECKED = "payment-without-shipment-checked";


    /**
     * Creates a shipping options fragment instance.
     *
     * @param enableSingleChoiceMode Enables the single selection mode (radio button behavior).
     * @return New fragment instance.
     */
    public static ShippingFragment newInstance(boolean enableSingleChoiceMode,
                                               boolean correiosEnabled, boolean inHandsEnabled,
                                               boolean inHandsChecked) {
        // correiosEnabled and inHandsEnabled decide whether each option can be changed;
        // inHandsChecked is applied in onViewCreated before any single-choice listener exists.
        final Bundle args = new Bundle();
        args.putBoolean(ARG_SINGLE_CHOICE_MODE, enableSingleChoiceMode);
        args.putBoolean(ARG_CORREIOS_ENABLED, correiosEnabled);
        args.putBoolean(ARG_IN_HANDS_ENABLED, inHandsEnabled);
        args.putBoolean(ARG_IN_HANDS_CHECKED, inHandsChecked);

        final ShippingFragment fragment = new ShippingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.compound_correios)
    CompoundButton mCorreiosCompound;

    @InjectView(R.id.image_shipping_disabled)
    ImageView mDisabledImage;

    @InjectView(R.id.compound_in_hands)
    CompoundButton mInHandsCompound;

    @InjectView(R.id.image_shipping_in_hands_disabled)
    ImageView mInHandsDisabledImage;

    @LayoutRes
    private int mLayoutResId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present, so the fragment has to be made through newInstance.
        boolean isSingleChoiceMode = getArguments().getBoolean(ARG_SINGLE_CHOICE_MODE, false);
        mLayoutResId = isSingleChoiceMode ? R.layout.fragment_shipping_single_mode : R.layout.fragment_shipping;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout for this fragment.
        final View v = inflater.inflate(mLayoutResId, container, false);

        ButterKnife.inject(this, v);

        // Both images start hidden; onViewCreated shows each again when its option is disabled.
        mDisabledImage.setVisibility(View.GONE);
        mInHandsDisabledImage.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On API level 16 and lower, both buttons get the larger left padding from
        // setCompoundButtonHugePadding.
        if (SystemVersion.API_LEVEL <= 16) {
            setCompoundButtonHugePadding(mCorreiosCompound);
            setCompoundButtonHugePadding(mInHandsCompound);
        }

        if (getArguments().getBoolean(ARG_CORREIOS_ENABLED)) {
            enableCorreiosOption();
        } else {
            disableCorreiosOption();
        }

        if (getArguments().getBoolean(ARG_IN_HANDS_ENABLED)) {
            enableInHandsOption();
        } else {
            disableInHandsOption();
        }

        // Set before the single-choice listeners are attached, so this does not change the
        // Correios button.
        mInHandsCompound.setChecked(getArguments().getBoolean(ARG_IN_HANDS_CHECKED));

        if (getArguments().getBoolean(ARG_SINGLE_CHOICE_MODE)) {
            setSingleChoiceBehavior();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.reset(this);
    }

    @OnClick(R.id.text_shipping_in_hands)
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.text_shipping_in_hands:
                // Tapping the text toggles the button only when it is enabled; performClick also
                // fires its listener.
                if (mInHandsCompound.isEnabled()) {
                    mInHandsCompound.performClick();
                }
                break;

            default:
                break;
        }
    }

    public void setCompoundButtonHugePadding(CompoundButton radioButton) {
        int hugePadding = getResources().getDimensionPixelSize(R.dimen.padding_huge);
        // The right and bottom padding are kept from the view's existing padding.
        radioButton.setPadding(hugePadding, radioButton.getPaddingTop(),
                radioButton.getPaddingRight(), radioButton.getPaddingBottom());
    }


    public void disableCorreiosOption() {
        // Unchecked before being disabled, so a disabled option is not left selected.
        mCorreiosCompound.setChecked(false);
        mCorreiosCompound.setEnabled(false);
        mDisabledImage.setVisibility(View.VISIBLE);
    }

    public void enableCorreiosOption() {
        mDisabledImage.setVisibility(View.GONE);
        mCorreiosCompound.setEnabled(true);
    }

    public boolean isOptionSelected() {
        // True when either option is checked.
        return mCorreiosCompound.isChecked() || mInHandsCompound.isChecked();
    }

    public boolean isCorreiosOptionSelected() {
        return mCorreiosCompound.isChecked();
    }

    public void selectCorreiosOption() {
        mCorreiosCompound.setChecked(true);
    }

    public boolean isHandsOptionSelected() {
        return mInHandsCompound.isChecked();
    }

    public void selectInHandsOption() {
        mInHandsCompound.setChecked(true);
    }

    private void disableInHandsOption() {
        mInHandsCompound.setChecked(false);
        mInHandsCompound.setEnabled(false);
        mInHandsDisabledImage.setVisibility(View.VISIBLE);
    }

    private void enableInHandsOption() {
        mInHandsDisabledImage.setVisibility(View.GONE);
        mInHandsCompound.setEnabled(true);
    }

    private void setSingleChoiceBehavior() {
        mCorreiosCompound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener sets the other button to the opposite state, so after any change
                // exactly one is checked. Checking Correios unchecks in-hands, whose listener sets
                // Correios to true; it already is, so no further callback fires.
                mInHandsCompound.setChecked(!isChecked);
            }
        });
        mInHandsCompound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCorreiosCompound.setChecked(!isChecked);
            }
        });
    }

}
