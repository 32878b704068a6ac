package com.obmeza.android.ui.widgets.navigationdrawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.R;

/**
 * Holder for the drawer's settings rows (view types 1 and 5): an icon and a text.
 */
public class SimpleViewHolder extends ViewHolder {
    final ImageView ivMenuIcon;
    final TextView tvUserMenuText;

    public SimpleViewHolder(View itemView) {
        super(itemView);
        this.ivMenuIcon = (ImageView) itemView.findViewById(R.id.user_menu_image_profile);
        this.tvUserMenuText = (TextView) itemView.findViewById(R.id.user_menu_text);
    }
}
