/*
 * Turns a tapped drawer item id into navigation from the host activity, and records the choice in
 * the static selected field. Most item handlers use the same three-way check: if the host is
 * already the target screen they only close the drawer, if the user is registered they start the
 * target activity, and otherwise they open the login screen tagged with the attempted action. Each
 * of these paths ends by closing the drawer through the DrawerLayout given at construction. The
 * Facebook invite item does not close it.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.obmeza.android.models.Products;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.ui.activities.MyDealsActivity;
import com.obmeza.android.ui.activities.MyEventsActivity;
import com.obmeza.android.ui.activities.MySalesActivity;
import com.obmeza.android.ui.activities.NotificationTabActivity;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.ui.activities.UserSettingsActivity;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.chat.UserMessagesListActivity;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.utils.SharedPreferencesHelper;
import com.obmeza.android.utils.UserHelper;

public class DrawerMenuNavigator {

	private final DrawerLayout drawerLayout;
	/**
	 * Static, so the last recorded choice is shared by every navigator while the process lives. It
	 * holds the value set in onDrawerItemTap, which is not always the tapped id: item 11 records 3
	 * and item 98 records 99.
	 */
	public static int selected;
	//Context
	private Activity currentActivity;

	/**
	 * The host activity builds every intent and starts every screen, so results from
	 * startActivityForResult come back to its onActivityResult.
	 */
	public DrawerMenuNavigator(DrawerLayout drawerLayout, Activity current) {
		currentActivity = current;
		this.drawerLayout = drawerLayout;
	}

	/**
	 * Item 2 opens the profile like item 3 but leaves selected alone, as do item 19 and any id not
	 * matched below. No handler reads selected, so setting it before or after the handler call
	 * makes no difference.
	 */
	public void onDrawerItemTap(long drawerItemId, ParseUser currentUser) {
		if (drawerItemId == 2L) {
			onViewProfileTap(currentUser);

		} else if (drawerItemId == 11L){
			selected = 3;	
			String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID"; 
			String previewImageUrl = "http://www.shop-app.example/imgs/invite-preview.png";
			// The invite dialog and its tracking event happen only when the current Parse user is
			// linked to Facebook; otherwise nothing is shown, although selected is already 3. This
			// branch reads ParseUser.getCurrentUser() rather than the currentUser argument.
			if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {				
				AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(appLinkUrl)
				.setPreviewImageUrl(previewImageUrl)
				.build();
				
				AppInviteDialog.show(currentActivity, content);
				new TrackerHelper().trackEvent(currentActivity, TrackingEvent.APP_INVITE_FB);
			}			

		} else if (drawerItemId == 3L) {
			onViewProfileTap(currentUser);
			selected = 3;

		} else if (drawerItemId == 19L) {
			// this item has no action
		} else if (drawerItemId == 4L) {
			onMessagesTap(currentUser);
			selected = 4;

		} else if (drawerItemId == 10L) {
			navigateToNotifications();
			selected = 10;

		} else if (drawerItemId == 5L) {
			onEditProfileTap(currentUser);
			selected = 5;

		} else if (drawerItemId == 99L) {

			onMySalesTap(currentUser);
			selected = 99;

		} else if (drawerItemId == 7L) {
			onClosestItemsTap();
			selected = 7;

		} else if (drawerItemId == 9L) {
			selected = 9;
			onContactRequestTap(currentUser);

		} else if (drawerItemId == 98L) {
			Log.d("Log", "Minhas compras");
			onMyDealsTab(currentUser);
			// Records 99, the same value the sales item records, so selected cannot tell these two
			// items apart.
			selected = 99;

		} else if (drawerItemId == 97L) {
			Log.d("Log", "Meu banco");
			onMyObmezaTap(currentUser);
			selected = 97;

		}
	}

	private void onViewProfileTap(ParseUser currentUser) {
		if (currentActivity instanceof UserDetailsActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToUserProfile(currentUser);
		} else {
			navigateToLogin("view-profile");
		}
	}

	private void navigateToUserProfile(ParseUser currentUser) {
		Intent userProfileIntent = new Intent(currentActivity,
				UserDetailsActivity.class);
		userProfileIntent.putExtra("user",
				currentUser.getObjectId());
		userProfileIntent.putExtra("user",
				currentUser.getObjectId());

		// Builds the Products extra for the profile screen from the user's own fields: object id,
		// city, public username and seller rating. The remaining constructor fields stay null or
		// zero.
		Products currentClient =  new Products(currentUser.getObjectId(), null, null, null, null, null, null, null, 0, null, 0, 0, null);
		currentClient.setUserId(currentUser.getObjectId());
		currentClient.setCity(currentUser.getString("city"));
		// Any exception while reading the avatar, such as a user with no avatar file, is
		// swallowed, so navigation still happens with the avatar left unset.
		try {
			currentClient.setAvatar(currentUser
					.getParseFile("avatar").getUrl());
		} catch (Exception e) {}		
		currentClient.setNameUser(currentUser
				.getString("username_public"));
		currentClient.setReviewsUserRating(currentUser
				.getDouble("reviewsRatingSeller"));
		userProfileIntent.putExtra("productFromExtra", currentClient);

		currentActivity.startActivity(userProfileIntent);
		closeDrawer();
	}

	/**
	 * The attempted action travels as the login_type extra, and the result returns to the host
	 * activity under request code 537.
	 */
	private void navigateToLogin(String action) {
		Intent intent = new Intent(currentActivity, GetStartedActivity.class);
		Bundle extras = new Bundle();
		extras.putString("login_type", action);
		intent.putExtras(extras);
		currentActivity.startActivityForResult(intent,
				537);
		closeDrawer();
	}
	
	/**
	 * Unlike the other handlers, this one has no already-on-this-screen check. It reads
	 * ParseUser.getCurrentUser() instead of an argument and sends unregistered users to login with
	 * the messages action.
	 */
	private void navigateToNotifications() {
		if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
			Intent ntf = new Intent(currentActivity, NotificationTabActivity.class);
			currentActivity.startActivity(ntf);
			closeDrawer();
		} else {
			navigateToLogin("messages");
		}
	}

	private void onMessagesTap(ParseUser currentUser) {
		if (currentActivity instanceof MessagesActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToMessages();
		} else {
			navigateToLogin("messages");
		}
	}

	private void navigateToMessages() {
		Intent intent = new Intent(currentActivity,
				UserMessagesListActivity.class);
		currentActivity.startActivity(intent);
		closeDrawer();
	}

	private void onEditProfileTap(ParseUser currentUser) {
		if (currentActivity instanceof UserSettingsActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToEditProfile();
		} else {
			navigateToLogin("edit-profile");
		}
	}

	private void navigateToEditProfile() {
		Intent intent = new Intent(currentActivity, UserSettingsActivity.class);
		currentActivity.startActivityForResult(intent,
				1);
		closeDrawer();
	}

	private void onMySalesTap(ParseUser currentUser) {
		// The check is for MySalesActivity, so from the sales screen this only closes the
		// drawer and does not open sales again. The deals and bank handlers behave the same way.
		if (currentActivity instanceof MySalesActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToCategoryMySales();
		} else {
			navigateToLogin("view-profile");
		}
	}

	private void navigateToCategoryMySales() {
		Intent categoryIntent = new Intent(currentActivity,
				MySalesActivity.class);
		// The sales, deals and events screens all use request code 3, so their results cannot be
		// told apart by request code alone.
		currentActivity.startActivityForResult(categoryIntent,
				3);
		closeDrawer();
	}

	private void onMyDealsTab(ParseUser currentUser) {
		if (currentActivity instanceof MyDealsActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToCategoryMyDeals();
		} else {
			navigateToLogin("view-profile");
		}
	}

	private void navigateToCategoryMyDeals() {
		Intent categoryIntent = new Intent(currentActivity, MyDealsActivity.class);
		currentActivity.startActivityForResult(categoryIntent,
				3);
		closeDrawer();
	}

	private void onMyObmezaTap(ParseUser currentUser) {
		if (currentActivity instanceof MyEventsActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToMyObmeza();
		} else {
			navigateToLogin("view-profile");
		}
	}

	private void navigateToMyObmeza() {
		Intent categoryIntent = new Intent(currentActivity, MyEventsActivity.class);
		currentActivity.startActivityForResult(categoryIntent,
				3);
		closeDrawer();
	}

	private void onClosestItemsTap() {
		// The reset comes before either branch, so both the in-place reload and a fresh listing
		// screen start from reset search parameters. This item needs no registration, and when the
		// host is already the listing it reloads instead of stacking a second one.
		SharedPreferencesHelper.resetSearchParameters(currentActivity);
		if (currentActivity instanceof ProductListingActivity) {
			((ProductListingActivity) currentActivity).reloadData();
			closeDrawer();
		} else {
			navigateToClosestItems();
		}
	}

	private void navigateToClosestItems() {
		Intent intent = new Intent(currentActivity,
				ProductListingActivity.class);
		currentActivity.startActivity(intent);
		closeDrawer();
	}

	private void onContactRequestTap(ParseUser currentUser) {
		// Any WebViewActivity counts as already being on the contact screen, whatever page it
		// shows.
		if (currentActivity instanceof WebViewActivity) {
			closeDrawer();
		} else if (UserHelper.isRegistered(currentUser)) {
			navigateToContact();
		} else {
			navigateToLogin("contact");
		}
	}

	private void navigateToContact() {
		currentActivity.startActivity(WebViewActivity
				.getHelpCenterPageStartedIntent(currentActivity, null,
						"help"));
		closeDrawer();
	}

	private void closeDrawer() {
		// Closes the drawer on the start edge (left in left-to-right layouts), which is where this
		// navigator expects the drawer to sit.
		drawerLayout.closeDrawer(GravityCompat.START);
	}

}
