package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.ui.fragments.ImageViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photos that can be zoomed and swiped, one ImageViewFragment per photo. Extras:
 * "ProductObjectId" (the list of image URLs, despite its name), "nameProduct" (the title) and
 * "ImagePosition" (the photo to open at).
 */
public class ImageGalleryActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URLS = "ProductObjectId";
    public static final String EXTRA_NAME = "nameProduct";
    public static final String EXTRA_POSITION = "ImagePosition";

    private ViewPager mViewPager;
    private TextView mPositionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        if (urls == null || urls.isEmpty()) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back_white);
            String name = getIntent().getStringExtra(EXTRA_NAME);
            actionBar.setTitle(name == null ? "" : name);
        }

        mPositionText = (TextView) findViewById(R.id.text_image_gallery_position);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_image_gallery);
        mViewPager.setAdapter(new GalleryAdapter(getSupportFragmentManager(), urls));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });

        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        if (position < 0 || position >= urls.size()) {
            position = 0;
        }
        mViewPager.setCurrentItem(position, false);
        showPosition(position);
    }

    private void showPosition(int position) {
        int total = mViewPager.getAdapter().getCount();
        if (total > 1) {
            mPositionText.setText(getString(R.string.image_gallery_position, position + 1, total));
            mPositionText.setVisibility(View.VISIBLE);
        } else {
            mPositionText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class GalleryAdapter extends FragmentStatePagerAdapter {
        private final List<String> mUrls;

        GalleryAdapter(FragmentManager fm, List<String> urls) {
            super(fm);
            mUrls = urls;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageViewFragment.newInstance(mUrls.get(position));
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }
    }
}
