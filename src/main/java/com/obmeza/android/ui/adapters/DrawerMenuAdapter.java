/*
 * ListView adapter for the navigation drawer. It picks one of five row layouts from each item's
 * type id and fills it from the item's text, icon, avatar URL and selected flag. A header row
 * shows the user's avatar, name, city and the app version. The conversations row shows a badge fed
 * by the unreadMessages count, which setUnreadMessages updates before triggering a redraw. Every
 * getView call inflates a new row.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.models.DrawerMenuItem;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter implements ListAdapter {

    private List<DrawerMenuItem> drawerMenuItems;
    private Context context;
    /**
     * Starts at 0, so the badge stays hidden until setUnreadMessages is called with a positive
     * value.
     */
    private int unreadMessages;

    public DrawerMenuAdapter(Context context, List<DrawerMenuItem> drawerMenuItem) {
        this.drawerMenuItems = drawerMenuItem;
        this.context = context;
        this.unreadMessages = 0;
    }

    @Override
    public int getCount() {
        return this.drawerMenuItems.size();
    }

    @Override
    public DrawerMenuItem getItem(int position) {
        return this.drawerMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        DrawerMenuItem drawerMenuItem = this.drawerMenuItems.get(position);
        // The id comes from the menu item itself, not from its position.
        return drawerMenuItem.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater =
                (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        DrawerMenuItem drawerMenuItem = this.drawerMenuItems.get(position);

        // Type 0 is the header, types 1 and 5 share a text-only structure with different layouts,
        // and types 2 and 3 also set an icon; type 3 adds the unread badge.
        switch(drawerMenuItem.getTypeId()){

            case 0:
                view = inflater.inflate(R.layout.list_menu_user_info_view,parent,false);
                try {
                    // The version is prefixed with "v", so versionName "2.3" shows as "v2.3"; if
                    // the package lookup throws, the version view keeps its layout text.
                    String versionName = view.getContext().getPackageManager().getPackageInfo(
                            view.getContext().getPackageName(), 0).versionName;
                    TextView appVersionText = (TextView) view.findViewById(R.id.text_app_version);
                    appVersionText.setText(String.format("v%s", versionName));
                } catch (PackageManager.NameNotFoundException e) { }
                ImageView ivUserAvatar = (ImageView) view.findViewById(R.id.user_image);
                TextView user_username = (TextView) view.findViewById(R.id.user_username);
                TextView user_city = (TextView) view.findViewById(R.id.user_city);
                // A null URL or the literal string "false" means no avatar, and the bundled
                // member_photo is shown instead.
                if(drawerMenuItem.getUrlImage() == null || drawerMenuItem.getUrlImage().equals("false")){
                    Picasso.with(this.context).load(R.drawable.member_photo).transform(new CircleTransform()).fit().centerCrop().into(ivUserAvatar);
                } else {
                    Picasso.with(this.context).load(drawerMenuItem.getUrlImage()).transform(new CircleTransform()).fit().centerCrop().into(ivUserAvatar);
                }

                user_username.setText(drawerMenuItem.getFirstText());
                user_city.setText(drawerMenuItem.getSecondaryText());
                break;

            case 2:
                view = inflater.inflate(R.layout.list_menu_user_general_view,parent,false);
                ImageView ivMenuIcon = (ImageView) view.findViewById(R.id.user_menu_image_profile);
                TextView tvUserMenuText = (TextView) view.findViewById(R.id.user_menu_text);
                // The icon is set as the view's background, not its image source.
                ivMenuIcon.setBackgroundResource(drawerMenuItem.getIconResource());
                // Html.fromHtml lets the menu label carry simple HTML markup.
                tvUserMenuText.setText(Html.fromHtml(drawerMenuItem.getFirstText()));

                // A selected entry is marked only by red text.
                if(drawerMenuItem.selected)
                    tvUserMenuText.setTextColor(Color.RED);
                break;

            case 1:
                view = inflater.inflate(R.layout.list_menu_user_settings_view,parent,false);
                ImageView settingsIcon = (ImageView) view.findViewById(R.id.user_menu_image_profile);
                TextView tvUserSettingsText = (TextView) view.findViewById(R.id.user_menu_text);
                tvUserSettingsText.setText(Html.fromHtml(drawerMenuItem.getFirstText()));

                if(drawerMenuItem.selected)
                    tvUserSettingsText.setTextColor(Color.RED);
                break;
            case 5:
                view = inflater.inflate(R.layout.list_menu_user_settings_view_fb,parent,false);
                ImageView settingsIcon_ = (ImageView) view.findViewById(R.id.user_menu_image_profile);
                TextView tvUserSettingsText_ = (TextView) view.findViewById(R.id.user_menu_text);
                tvUserSettingsText_.setText(Html.fromHtml(drawerMenuItem.getFirstText()));

                if(drawerMenuItem.selected)
                    tvUserSettingsText_.setTextColor(Color.RED);
                break;
            case 3:
                view = inflater.inflate(R.layout.list_menu_user_conversations_view,parent,false);
                ImageView ivMenuConversationIcon = (ImageView) view.findViewById(R.id.user_menu_image_profile);
                TextView tvUserMenuConversationText = (TextView) view.findViewById(R.id.user_menu_text);
                ivMenuConversationIcon.setBackgroundResource(drawerMenuItem.getIconResource());
                tvUserMenuConversationText.setText(Html.fromHtml(drawerMenuItem.getFirstText()));

                if (drawerMenuItem.selected)
                    tvUserMenuConversationText.setTextColor(Color.RED);

                TextView badgeTextView = (TextView) view.findViewById(R.id.user_menu_badge);
                // A count of 0 still sets "0" as the text, but the visibility below hides it.
                badgeTextView.setText(Integer.toString(this.unreadMessages));
                // 0 and 4 are View.VISIBLE and View.INVISIBLE, so a hidden badge still keeps its
                // space in the row.
                badgeTextView.setVisibility(this.unreadMessages > 0 ? 0 : 4);
                break;

            default:
                break;
        }


        return view;
    }



    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
        // notifyDataSetChanged makes the list call getView again, which is how the new count
        // reaches the badge.
        this.notifyDataSetChanged();
    }
}
