/*
 * Shows a price as a spinner of installment choices inside a framework fragment, and reports user
 * interaction to an optional tracking listener. newInstance stores the price in the arguments,
 * plus a preset option list when one is given and non-empty. onCreateView binds the views through
 * ButterKnife, onViewCreated hides the tooltip and fills the spinner, and onDestroyView unbinds
 * them, so the view fields are usable only in between. Opening the spinner by touch and choosing
 * an item each send their own tracking event.
 */
package com.obmeza.android.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obmeza.android.R;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.ui.EventTrackListener;

public class InstallmentFragment extends Fragment implements AdapterView.OnItemSelectedListener {


    private static final String ARG_PRICE = "price";
    private static final String ARG_OPTIONS = "installment-options";

    @InjectView(R.id.spinner_installment)
    Spinner mSpinner;
    @InjectView(R.id.image_tooltip_arrow)
    View mTooltipArrow;
    @InjectView(R.id.text_tooltip)
    TextView mTooltipText;

    public static final String TAG = InstallmentFragment.class.getName();

    private EventTrackListener mEventTrackListener;

    public static InstallmentFragment newInstance(@NonNull String price, @Nullable String[] options) {
        Bundle args = new Bundle();
        args.putString(ARG_PRICE, price);
        // A null or empty array is not stored. hasOptions then reports false, and the spinner
        // falls back to a single default line.
        if (options != null && options.length > 0) {
            args.putStringArray(ARG_OPTIONS, options);
        }

        InstallmentFragment fragment = new InstallmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installment, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideTooltip();
        String price = getArguments().getString(ARG_PRICE);
        showSpinnerItems(price, savedInstanceState);
        // Installed after the spinner has been filled. See SpinnerTouchEvent.
        mSpinner.setOnTouchListener(new SpinnerTouchEvent());
    }

    private void showSpinnerItems(String price, @Nullable Bundle savedInstanceState) {
        // The default line is installment_format filled with 1 and the price, followed by a space
        // and the no-interest text.
        int installmentNumber = 1;

        String installmentString = getString(R.string.installment_format, installmentNumber, price)
                + " " + getString(R.string.no_interests);

        String[] options;
        if (getArguments().containsKey(ARG_OPTIONS)) {
            options = getArguments().getStringArray(ARG_OPTIONS);
        } else {
            options = new String[]{installmentString};
        }

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.item_spinner, options);
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mSpinner.setAdapter(arrayAdapter);
        // Only a fresh start forces the first item. After recreation, the spinner keeps the
        // selection it restored.
        if (savedInstanceState == null) {
            mSpinner.setSelection(0, false);
        }
        mSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Every selection reports the click event when a listener is set.
        if (mEventTrackListener != null) {
            mEventTrackListener.onTrackEvent(TrackingEvent.PAYMENTS_PRODUCT_INSTALLMENT_CLICK);
        }
    }

    private void hideTooltip() {
        mTooltipArrow.setVisibility(View.GONE);
        mTooltipText.setVisibility(View.GONE);
    }

    private void showTooltip() {
        mTooltipArrow.setVisibility(View.VISIBLE);
        mTooltipText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public boolean hasOptions() {
        return getArguments().containsKey(ARG_OPTIONS);
    }

    /**
     * Needs the views to be bound, because mSpinner is null after onDestroyView resets the
     * bindings.
     */
    public String getSelectedOption() {
        return mSpinner.getItemAtPosition(mSpinner.getSelectedItemPosition()).toString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    private final class SpinnerTouchEvent implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only the finger-up part of a touch reports the open event.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && mEventTrackListener != null) {
                mEventTrackListener.onTrackEvent(TrackingEvent.PAYMENTS_PRODUCT_INSTALLMENT_OPEN);
            }
            // Returning false lets the spinner handle the touch itself and open its dropdown.
            return false;
        }
    }

    /**
     * Events that happen before a listener is set are dropped.
     */
    public void setOnSpinnerOpenListener(EventTrackListener listener) {
        mEventTrackListener = listener;
    }

}
