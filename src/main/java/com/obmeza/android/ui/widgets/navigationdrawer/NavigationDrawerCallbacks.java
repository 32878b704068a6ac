package com.obmeza.android.ui.widgets.navigationdrawer;

/**
 * Callbacks for navigation drawer item selection.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
