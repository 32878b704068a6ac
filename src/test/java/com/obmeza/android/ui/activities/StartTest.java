/*
 * Drives the launch screens under Robolectric and checks which activity each one starts next,
 * using the starts the shadow application records. The splash screen decides between the tutorial
 * and the product listing from a firstTime flag it stores in its own preferences. So each test
 * that needs the listing first launches the splash once to get past the first run. Robolectric
 * gives each test fresh app state, so the flag set in one test does not carry into another.
 */
package com.obmeza.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.obmeza.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start job: splash, the first-run tutorial, and the listing with a linked category. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before each test: the shadow application makes any bind to this service action fail at
     * once.
     */
    @Before
    public void noPlayServices() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * Pops the oldest recorded activity start, or null when none is queued; each call consumes
     * one, so leftover starts must be drained before checking a later one.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheTutorialAndALaterOneTheListingWithTheLinkedCategory() {
        SplashFullscreenActivity first = Robolectric.buildActivity(SplashFullscreenActivity.class, new Intent()).setup().get();
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The first launch leaves the flag set, which is why the second launch below skips the
        // tutorial.
        assertEquals("yes", first.getPreferences(Context.MODE_PRIVATE).getString("firstTime", null));

        // The id after the category host is expected back as the "category" string extra, here
        // "7".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obmeza://category/7"));
        Robolectric.buildActivity(SplashFullscreenActivity.class, link).setup();
        Intent listing = nextStarted();
        assertEquals(ProductListingActivity.class.getName(), listing.getComponent().getClassName());
        assertEquals("7", listing.getStringExtra("category"));
    }

    @Test
    public void aCategoryLinkWithoutAnIdStillOpensTheListing() {
        Robolectric.buildActivity(SplashFullscreenActivity.class, new Intent()).setup();
        // Drains the tutorial start of the first run so the next pop returns the link's start.
        nextStarted();

        // A link with no id segment must still reach the listing; only the target class is
        // checked.
        Robolectric.buildActivity(SplashFullscreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obmeza://category"))).setup();
        assertEquals(ProductListingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void continuingFromTheLastTutorialPageOpensTheListing() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpager_tutorial);
        // Jumps to the last page without smooth scrolling; idling the main looper then runs the
        // page-change callbacks posted by the pager.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reaching the last page alone starts nothing; only the continue button does.
        assertNull(nextStarted());

        tutorial.findViewById(R.id.continuar).performClick();
        assertEquals(ProductListingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
