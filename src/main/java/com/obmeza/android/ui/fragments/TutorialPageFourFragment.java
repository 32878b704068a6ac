/*
 * Last tutorial page: inflates a separate layout with smaller title and subtitle text on
 * DENSITY_HIGH screens, applies the app fonts, and turns the host activity's "continuar" view into
 * a button that opens ProductListingActivity with the "first-time" extra and closes the tutorial.
 */
package com.obmeza.android.ui.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.utils.Utils;

public class TutorialPageFourFragment extends Fragment {

    public TutorialPageFourFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        int layoutID = R.layout.fragment_tutorial_page_four;
        // Only a density of exactly DENSITY_HIGH gets the hdpi layout and smaller sizes; higher
        // and lower densities use the default layout.
        if (densityDpi == DisplayMetrics.DENSITY_HIGH)
            layoutID = R.layout.fragment_tutorial_page_four_hdpi;

        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        View v = inflater.inflate(layoutID, null);
        Utils.overrideFonts(getActivity(), v);

        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/panton_bigger.ttf"));
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            tvTitle.setTextSize(15);
            TextView tvSubitle = (TextView) v.findViewById(R.id.subtitle);
            tvSubitle.setTextSize(12);

            TextView tvSubtitle2 = (TextView) v.findViewById(R.id.subtitle2);
            tvSubtitle2.setTextSize(12);
        }


        // The button lives in the host activity's layout, not this fragment's, and is shown once
        // this page's view is created.
        getActivity().findViewById(R.id.continuar).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.continuar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProductListingActivity.class);
                i.putExtra("first-time", true);
                startActivity(i);
                // Finishing the host means Back from the product list does not return to the
                // tutorial.
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
