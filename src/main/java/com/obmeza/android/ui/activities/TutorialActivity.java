package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.obmeza.android.R;
import com.obmeza.android.ui.fragments.TutorialPageFourFragment;
import com.obmeza.android.ui.fragments.TutorialPageOneFragment;
import com.obmeza.android.ui.fragments.TutorialPageTreeFragment;
import com.obmeza.android.ui.fragments.TutorialPageTwoFragment;
import com.obmeza.android.ui.widgets.PageIndicator;

/**
 * First-run tutorial shown by the splash screen: four pages with dots below them. The last page
 * shows this screen's "continuar" button and makes it open the product listing.
 */
public class TutorialActivity extends AppCompatActivity {

    private static final int NUMBER_OF_PAGES = 4;

    private PageIndicator mPageIndicator;
    private View mContinueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mContinueButton = findViewById(R.id.continuar);

        mPageIndicator = new PageIndicator((ViewGroup) findViewById(R.id.page_indicator));
        mPageIndicator.inflateViews(R.layout.view_page_indicator, NUMBER_OF_PAGES, true);
        mPageIndicator.addSpaces(getResources().getDimensionPixelSize(R.dimen.elevation_default));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_tutorial);
        viewPager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPageIndicator.enableChildAt(position);
                // The last page wires the button and shows it when its view is made, which the
                // pager does one page ahead (before this call); it stays on the last page only.
                mContinueButton.setVisibility(position == NUMBER_OF_PAGES - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private static class TutorialAdapter extends FragmentPagerAdapter {

        TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TutorialPageOneFragment();
                case 1:
                    return new TutorialPageTwoFragment();
                case 2:
                    return new TutorialPageTreeFragment();
                default:
                    return new TutorialPageFourFragment();
            }
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }
    }
}
