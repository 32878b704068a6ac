/*
 * Chooses which drawer toggle to build for a screen. An activity that implements
 * OnDrawerStateListener gets a LetgoDrawerToggleWithListener that also reports drawer state to it;
 * any other activity gets a plain LetGoToolbarDrawerToggle. Both refresh the options menu through
 * the given fragment.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import timber.log.Timber;

public class DrawerToggleFactory {
	public static LetGoToolbarDrawerToggle initDrawer(Activity activity, DrawerLayout drawerLayout,
													  Toolbar toolbar, int openDrawerContentDescRes,
													  int closeDrawerContentDescRes,
													  NavigationDrawerFragment fragment) {

		LetGoToolbarDrawerToggle drawerToggle;

		if (activity instanceof LetgoDrawerToggleWithListener.OnDrawerStateListener) {
			Timber.d("Is instace of LetgoDrawerToggle.OnDrawerWillOpenListener");
			// The activity itself becomes the listener, so it receives the will-open, opened and
			// closed callbacks.
			LetgoDrawerToggleWithListener.OnDrawerStateListener listener = (LetgoDrawerToggleWithListener
					.OnDrawerStateListener) activity;
			drawerToggle = new LetgoDrawerToggleWithListener(activity, drawerLayout, toolbar,
					openDrawerContentDescRes, closeDrawerContentDescRes, listener, fragment);
		} else {
			drawerToggle = new LetGoToolbarDrawerToggle(activity, drawerLayout, toolbar,
					openDrawerContentDescRes,
					closeDrawerContentDescRes, fragment);
		}
		return drawerToggle;
	}
}
