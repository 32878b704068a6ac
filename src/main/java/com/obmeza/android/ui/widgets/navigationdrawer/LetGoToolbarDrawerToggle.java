/*
 * Extends ActionBarDrawerToggle and calls the base class first on each open and close, so its own
 * handling runs before the menu refresh. The refresh goes through the fragment's host activity
 * rather than the activity passed to the constructor.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Drawer toggle that refreshes the toolbar menu whenever the drawer opens or closes.
 */
class LetGoToolbarDrawerToggle extends ActionBarDrawerToggle {
    private final NavigationDrawerFragment fragment;

    public LetGoToolbarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                    int openDrawerContentDescRes, int closeDrawerContentDescRes,
                                    NavigationDrawerFragment fragment) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.fragment = fragment;
    }

    /**
     * Invalidates the host activity's options menu if the fragment is attached.
     */
    private void onDrawerCloseStateChanged(NavigationDrawerFragment fragment) {
        // getActivity() is null while the fragment is detached, so the menu is invalidated only
        // when the fragment is added.
        if (fragment.isAdded()) {
            fragment.getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Opening and closing both run this same menu refresh.
        onDrawerCloseStateChanged(fragment);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        onDrawerCloseStateChanged(fragment);
    }
}
