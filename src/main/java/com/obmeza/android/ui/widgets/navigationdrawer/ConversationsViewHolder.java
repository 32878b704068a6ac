/*
 * Holds the icon, label and badge views of one menu row, looking each up once by id from the
 * inflated row view so binding code can set them without repeated findViewById calls.
 */
package com.obmeza.android.ui.widgets.navigationdrawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeza.android.R;

public class ConversationsViewHolder extends ViewHolder {
    final ImageView ivMenuIcon;
    final TextView tvUserMenuText;
    final TextView badgeTextView;

    public ConversationsViewHolder(View itemView) {
        super(itemView);
        this.ivMenuIcon = (ImageView) itemView.findViewById(R.id.user_menu_image_profile);
        this.tvUserMenuText = (TextView) itemView.findViewById(R.id.user_menu_text);
        this.badgeTextView = (TextView) itemView.findViewById(R.id.user_menu_badge);
    }
}
