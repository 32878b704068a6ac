package com.obmeza.android.ui.widgets.navigationdrawer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.DrawerMenuItem;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<ViewHolder> {

	/**
	 * Equals the -1 returned by getItemPositionFor when no item matches.
	 */
	public final static int INVALID_POSITION = -1;

	private List<DrawerMenuItem> drawerMenuItems;
	private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
	private int mSelectedPosition;
	private int unreadMessages;
	private View mSelectedView;

	public NavigationDrawerAdapter(List<DrawerMenuItem> data) {
		this.drawerMenuItems = data;
		this.unreadMessages = 0;
	}

	public NavigationDrawerCallbacks getNavigationDrawerCallbacks() {
		return mNavigationDrawerCallbacks;
	}

	public void setNavigationDrawerCallbacks(
			NavigationDrawerCallbacks navigationDrawerCallbacks) {
		this.mNavigationDrawerCallbacks = navigationDrawerCallbacks;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View v = null;
		// View types follow DrawerMenuItem.getTypeId(). Type 4 and unknown types leave v null, and
		// v.setOnClickListener would then throw.
		switch (viewType) {
			case 0:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_menu_user_info_view, viewGroup, false);
				
				 try {
					 				 	
				        String pkgName = v.getContext().getPackageName(); 
				        PackageManager pm = v.getContext().getPackageManager();
				        PackageInfo info;
						// The version label is best effort. If the package lookup fails, the text
						// keeps its layout default.
						info = pm.getPackageInfo(pkgName, 0);
						String version = info.versionName;		
						 TextView appVersionText = (TextView) v.findViewById(R.id.text_app_version);

					    appVersionText.setText(String.format("v%s", version));

				    } catch (PackageManager.NameNotFoundException ignore) {
				    }
				break;
			case 1:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_menu_user_settings_view, viewGroup, false);
				break;
			case 2:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_menu_user_general_view, viewGroup, false);
				break;
			case 3:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_menu_user_conversations_view, viewGroup, false);
				break;
			case 5:
				v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_menu_user_settings_view_fb, viewGroup, false);
				break;
		}

		final ViewHolder viewHolder = ViewHolderFactory.createViewHolder(viewType, v);
		// Only one row is highlighted at a time, because the previous view is unselected before
		// the new one is selected.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedView != null) {
					mSelectedView.setSelected(false);
				}
				// The position is read at click time, because the holder may have been rebound to
				// another item since it was created.
				mSelectedPosition = viewHolder.getAdapterPosition();
				v.setSelected(true);
				mSelectedView = v;

				if (mNavigationDrawerCallbacks != null) {
					mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(viewHolder.getAdapterPosition());
				}
			}
		});

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		int typeId = getItemViewType(position);
		DrawerMenuItem drawerMenuItem = drawerMenuItems.get(position);
		switch (typeId) {
			case 0:
				UserInfoViewHolder userInfoViewHolder = (UserInfoViewHolder) viewHolder;
				String urlImage = drawerMenuItem.getUrlImage();
				Context context = userInfoViewHolder.ivUserAvatar.getContext();
				String currentUrlImageTag = (String) userInfoViewHolder.ivUserAvatar.getTag();

				// the tag holds the image currently shown, to avoid reloading it
				if (urlImage == null || urlImage.equals("false")) {
					// The "false" tag marks the placeholder, so the default photo isn't reloaded
					// on every bind.
					if (currentUrlImageTag == null || !currentUrlImageTag.equals("false")) {
						Picasso.with(context)
								.load(R.drawable.member_photo)
								.transform(new CircleTransform())
								.fit()
								.centerCrop()
								.into(userInfoViewHolder.ivUserAvatar);
						userInfoViewHolder.ivUserAvatar.setTag("false");
					}
				} else if (currentUrlImageTag == null || !currentUrlImageTag.equals(urlImage)) {
					Picasso.with(context)
							.load(urlImage)
							.transform(new CircleTransform())
							.fit()
							.centerCrop()
							.into(userInfoViewHolder.ivUserAvatar);
					userInfoViewHolder.ivUserAvatar.setTag(urlImage);
				}
				userInfoViewHolder.tvUsername.setText(drawerMenuItem.getFirstText());
				
		          try {
		              ParseUser user = ParseUser.getCurrentUser();
		              // fetchIfNeeded can hit the network. Any failure, including a null current
		              // user, leaves the email unchanged.
		              user.fetchIfNeeded();
		              userInfoViewHolder.tvUserEmail.setText(ParseUser.getCurrentUser().getString("email"));	              
		          } catch(Exception e) {
		          }
				break;
			case 1:
				SimpleViewHolder simpleViewHolder = (SimpleViewHolder) viewHolder;
				simpleViewHolder.ivMenuIcon.setBackgroundResource(drawerMenuItem.getIconResource());
				simpleViewHolder.tvUserMenuText.setText(drawerMenuItem.getFirstText());
				break;
			case 2:
				UserGeneralViewHolder generalViewHolder = (UserGeneralViewHolder) viewHolder;
				generalViewHolder.ivMenuIcon.setBackgroundResource(drawerMenuItem.getIconResource());
				generalViewHolder.tvUserMenuText.setText(drawerMenuItem.getFirstText());
				break;
			case 3:
				ConversationsViewHolder conversationsViewHolder = (ConversationsViewHolder) viewHolder;
				conversationsViewHolder.ivMenuIcon.setBackgroundResource(drawerMenuItem.getIconResource());
				conversationsViewHolder.tvUserMenuText.setText(drawerMenuItem.getFirstText());
				conversationsViewHolder.badgeTextView.setText(Integer.toString(unreadMessages));
				// INVISIBLE rather than GONE keeps the row layout stable when the count is 0.
				conversationsViewHolder.badgeTextView.setVisibility(unreadMessages > 0 ? View.VISIBLE : View.INVISIBLE);
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		return drawerMenuItems.get(position).getTypeId();
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getItemCount() {
		return (drawerMenuItems != null) ? drawerMenuItems.size() : 0;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
		// Only the item with id 4, the messages row, shows the badge. Nothing is redrawn if that
		// item is absent.
		int position = getItemPositionFor(4);
		if (position != -1) {
			notifyItemChanged(position);
		}
	}

	private int getItemPositionFor(int  itemId) {
		// Linear search by menu item id. It returns the first match, or -1 if there is none.
		for(int i = 0; i < getItemCount(); i++) {
			if (drawerMenuItems.get(i).getId() == itemId) {
				return i;
			}
		}
		return -1;
	}

	public void selectPosition(int position) {
		mSelectedPosition = position;
		notifyItemChanged(position);
	}

	public long getMenuItemId(int position) {
		return drawerMenuItems.get(position).getId();
	}

	public void updateUserData(DrawerMenuItem userInfoDrawerItem) {
		// Id 2 is the user info row. Its text and image are copied in place and redrawn only when
		// the item differs.
		int pos = getItemPositionFor(2);
		if (pos != -1) {
			DrawerMenuItem userDrawerItem = drawerMenuItems.get(pos);
			if (!userInfoDrawerItem.equals(userDrawerItem)) {
				userDrawerItem.setFirstText(userInfoDrawerItem.getFirstText());
				userDrawerItem.setSecondaryText(userInfoDrawerItem.getSecondaryText());
				userDrawerItem.setUrlImage(userInfoDrawerItem.getUrlImage());
				notifyItemChanged(pos);
			}
		}
	}

}
