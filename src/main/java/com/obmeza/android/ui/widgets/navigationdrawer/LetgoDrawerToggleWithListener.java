/*
 * Adds three listener callbacks on top of the toolbar toggle's menu refresh: a one-time will-open
 * signal detected from slide offsets, and pass-throughs for fully opened and fully closed.
 * Detection relies on the isOpening flag, which is set when the signal fires and cleared only when
 * the offset reaches exactly zero. The opened and closed callbacks run after the parent's refresh.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

/***
 * Drawer toggle that also reports drawer state changes to an OnDrawerStateListener.
 */
public class LetgoDrawerToggleWithListener extends LetGoToolbarDrawerToggle {
    private final OnDrawerStateListener onDrawerStateListener;
    private final NavigationDrawerFragment fragment;
    /**
     * Static, so a single flag is shared by every instance of this toggle instead of one per
     * drawer.
     */
    private static boolean isOpening = false;

    public LetgoDrawerToggleWithListener(Activity activity, DrawerLayout drawerLayout,
                                         Toolbar toolbar, int openDrawerContentDescRes,
                                         int closeDrawerContentDescRes, OnDrawerStateListener
                                                 onDrawerStateListener,
                                         NavigationDrawerFragment fragment) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes, fragment);
        this.onDrawerStateListener = onDrawerStateListener;
        this.fragment = fragment;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // Offsets run from 0 (closed) to 1 (open). For example, opening with 0.05, 0.4 and 1.0
        // fires once at 0.05. A later close passing 0.6 does not fire, because the flag stays set
        // until 0.0 clears it.
        if (slideOffset < 0.7f && !isOpening) {
            isOpening = true;
            if (onDrawerStateListener != null) {
                onDrawerStateListener.onActivityDrawerWillOpen();
            }
        }

        if (slideOffset == 0.0f) {
            isOpening = false;
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        if (onDrawerStateListener != null) {
            onDrawerStateListener.onDrawerOpened();
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);

        if (onDrawerStateListener != null) {
            onDrawerStateListener.onDrawerClosed();
        }
    }

    public interface OnDrawerStateListener {

        /**
         * Called once when the drawer starts sliding, before it is fully open.
         */
        void onActivityDrawerWillOpen();

        /**
         * DRAWER OPEN
         */
        void onDrawerOpened();

        /**
         * DRAWER CLOSE
         */
        void onDrawerClosed();
    }

}
