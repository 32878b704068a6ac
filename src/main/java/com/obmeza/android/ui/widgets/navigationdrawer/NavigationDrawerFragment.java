package com.obmeza.android.ui.widgets.navigationdrawer;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.obmeza.android.BadgeManager;
import com.obmeza.android.R;
import com.obmeza.android.models.DrawerMenuItem;
import com.obmeza.android.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu of the screens with a drawer: a header with the current user, the menu rows and the
 * unread message badge. The host activity declares it in its layout, inside the DrawerLayout, and
 * calls {@link #setup(int, DrawerLayout, Toolbar)} once its toolbar is ready. Taps are handed to
 * DrawerMenuNavigator, which knows where each menu item id leads.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks {

    /*
     * Menu item ids and view types as DrawerMenuNavigator and NavigationDrawerAdapter read them.
     */
    private static final int ID_USER_INFO = 2;
    private static final int ID_MESSAGES = 4;
    private static final int ID_EDIT_PROFILE = 5;
    private static final int ID_CLOSEST_ITEMS = 7;
    private static final int ID_HELP = 9;
    private static final int ID_NOTIFICATIONS = 10;
    private static final int ID_INVITE_FRIENDS = 11;
    private static final int ID_MY_WALLET = 97;
    private static final int ID_MY_PURCHASES = 98;
    private static final int ID_MY_SALES = 99;

    private static final int TYPE_USER_INFO = 0;
    private static final int TYPE_SETTINGS = 1;
    private static final int TYPE_GENERAL = 2;
    private static final int TYPE_CONVERSATIONS = 3;
    private static final int TYPE_SETTINGS_FACEBOOK = 5;

    private final List<DrawerMenuItem> menuItems = new ArrayList<DrawerMenuItem>();
    private NavigationDrawerAdapter adapter;
    private int unreadMessages;

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private LetGoToolbarDrawerToggle drawerToggle;
    private DrawerMenuNavigator drawerMenuNavigator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView drawerList = (RecyclerView) view.findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.setHasFixedSize(true);

        buildMenuItems();
        adapter = new NavigationDrawerAdapter(menuItems);
        adapter.setNavigationDrawerCallbacks(this);
        adapter.setUnreadMessages(unreadMessages);
        drawerList.setAdapter(adapter);
        return view;
    }

    /**
     * Hooks the fragment to the activity's drawer and toolbar.
     *
     * @param fragmentId id of this fragment in the activity layout, the view that slides in
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerMenuNavigator = new DrawerMenuNavigator(drawerLayout, getActivity());

        drawerToggle = DrawerToggleFactory.initDrawer(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close, this);
        // The toggle is the drawer's only listener. setDrawerListener also exists in the old
        // support-v4 19.1.0 jar that a library brings onto the class path, addDrawerListener not.
        drawerLayout.setDrawerListener(drawerToggle);
        // The toggle icon has to match the drawer state once the layout is restored.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        notifyNewMessages(BadgeManager.getInstance(getActivity()).getUnreadMessageCount());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (drawerMenuNavigator == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        drawerMenuNavigator.onDrawerItemTap(adapter.getMenuItemId(position), ParseUser.getCurrentUser());
    }

    public boolean isDrawerOpen() {
        if (drawerLayout == null) {
            return false;
        }
        if (fragmentContainerView != null) {
            return drawerLayout.isDrawerOpen(fragmentContainerView);
        }
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        if (drawerLayout == null) {
            return;
        }
        if (fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Shows the unread message count on the messages row.
     */
    public void notifyNewMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
        if (adapter != null) {
            adapter.setUnreadMessages(unreadMessages);
        }
    }

    /**
     * Refreshes the header with the current user's name, city and photo.
     */
    public void updateUserInfo() {
        if (adapter != null && isAdded()) {
            adapter.updateUserData(createUserInfoItem());
        }
    }

    /**
     * The rows depend on the user (the Facebook invite row needs a linked account), so they are
     * built again for the user who just logged in.
     */
    public void onUserLoggedIn() {
        if (adapter != null && isAdded()) {
            buildMenuItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * For screens below the home: the toolbar shows the given back icon instead of the drawer
     * button, a tap on it goes back, and the drawer can no longer be swiped open.
     */
    public void showBackIconAndHideDrawerButton(int resourceId) {
        if (drawerToggle == null) {
            return;
        }
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(resourceId);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        });
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void buildMenuItems() {
        menuItems.clear();
        menuItems.add(createUserInfoItem());
        menuItems.add(new DrawerMenuItem(ID_CLOSEST_ITEMS, TYPE_GENERAL, R.drawable.ic_drawer_home,
                getString(R.string.drawer_menu_home)));
        menuItems.add(new DrawerMenuItem(ID_MESSAGES, TYPE_CONVERSATIONS, R.drawable.ic_drawer_messages,
                getString(R.string.drawer_menu_messages)));
        menuItems.add(new DrawerMenuItem(ID_NOTIFICATIONS, TYPE_GENERAL, R.drawable.ic_drawer_notifications,
                getString(R.string.drawer_menu_notifications)));
        menuItems.add(new DrawerMenuItem(ID_MY_SALES, TYPE_GENERAL, R.drawable.ic_drawer_sales,
                getString(R.string.drawer_menu_my_sales)));
        menuItems.add(new DrawerMenuItem(ID_MY_PURCHASES, TYPE_GENERAL, R.drawable.ic_drawer_purchases,
                getString(R.string.drawer_menu_my_purchases)));
        menuItems.add(new DrawerMenuItem(ID_MY_WALLET, TYPE_GENERAL, R.drawable.ic_drawer_wallet,
                getString(R.string.drawer_menu_my_wallet)));
        menuItems.add(new DrawerMenuItem(ID_EDIT_PROFILE, TYPE_SETTINGS, R.drawable.ic_drawer_settings,
                getString(R.string.drawer_menu_edit_profile)));
        menuItems.add(new DrawerMenuItem(ID_HELP, TYPE_SETTINGS, R.drawable.ic_drawer_help,
                getString(R.string.drawer_menu_help)));
        // DrawerMenuNavigator only opens the invite dialog for users linked to Facebook.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && ParseFacebookUtils.isLinked(user)) {
            menuItems.add(new DrawerMenuItem(ID_INVITE_FRIENDS, TYPE_SETTINGS_FACEBOOK,
                    R.drawable.ic_drawer_invite, getString(R.string.drawer_menu_invite_friends)));
        }
    }

    /**
     * Header row: the public name, city and photo of a registered user, or an invitation to log in.
     * "false" as image tells the adapter to show the default photo.
     */
    private DrawerMenuItem createUserInfoItem() {
        ParseUser user = ParseUser.getCurrentUser();
        DrawerMenuItem item;
        if (UserHelper.isRegistered(user)) {
            String name = user.getString("username_public");
            item = new DrawerMenuItem(ID_USER_INFO, TYPE_USER_INFO, 0, name != null ? name : "");
            item.setSecondaryText(user.getString("city"));
            ParseFile avatar = user.getParseFile("avatar");
            item.setUrlImage(avatar != null && avatar.getUrl() != null ? avatar.getUrl() : "false");
        } else {
            item = new DrawerMenuItem(ID_USER_INFO, TYPE_USER_INFO, 0, getString(R.string.drawer_user_login));
            item.setUrlImage("false");
        }
        return item;
    }
}
