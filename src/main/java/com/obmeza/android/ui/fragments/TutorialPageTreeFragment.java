/*
 * Builds the third tutorial page the same way as the other pages. It picks the hdpi layout only at
 * exactly high density and overrides fonts across the tree. The title then gets the bundled
 * display font, and on hdpi it is shrunk to 15 sp with the two subtitles at 12 sp.
 */
package com.obmeza.android.ui.fragments;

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
import com.obmeza.android.utils.Utils;

public class TutorialPageTreeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Exact match on DENSITY_HIGH, so other densities, including higher ones, use the default
        // layout.
        int id = getResources().getDisplayMetrics().densityDpi;

        int layout = R.layout.fragment_tutorial_page_tree;

        if (id == DisplayMetrics.DENSITY_HIGH) {

            layout = R.layout.fragment_tutorial_page_tree_hdpi;
        }

        View view;
        view = inflater.inflate(layout, null);

        // The tree-wide font override comes first so that the title typeface set below is not
        // overwritten.
        Utils.overrideFonts(getActivity(), view);


        TextView tx = (TextView) view.findViewById(R.id.title);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/panton_bigger.ttf");
        tx.setTypeface(tf);

        // The hdpi layout variant must contain subtitle and subtitle2; a missing id gives null and
        // the cast call throws.
        if(id == DisplayMetrics.DENSITY_HIGH){

            tx.setTextSize(15);
            ((TextView) view.findViewById(R.id.subtitle)).setTextSize(12);
            ((TextView) view.findViewById(R.id.subtitle2)).setTextSize(12);
        }

        return view;
    }

}
