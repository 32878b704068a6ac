/*
 * Looks up the three header views once, when the holder is built, and keeps them in final fields.
 * Code in this package then reads those fields on each bind instead of searching the row again.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.R;

/**
 * Holder for the drawer header (view type 0): the user's photo, name and e-mail.
 */
public class UserInfoViewHolder extends ViewHolder {
    final ImageView ivUserAvatar;
    final TextView tvUsername;
    final TextView tvUserEmail;

    public UserInfoViewHolder(View itemView) {
        super(itemView);
        this.ivUserAvatar = (ImageView) itemView.findViewById(R.id.user_image);
        this.tvUsername = (TextView) itemView.findViewById(R.id.user_username);
        this.tvUserEmail = (TextView) itemView.findViewById(R.id.user_email);
    }
}
