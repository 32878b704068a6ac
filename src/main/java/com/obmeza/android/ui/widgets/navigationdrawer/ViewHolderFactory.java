package com.obmeza.android.ui.widgets.navigationdrawer;

import android.view.View;

/**
 * Picks the holder for a drawer row from its view type, which is the DrawerMenuItem type id.
 */
public class ViewHolderFactory {

    private ViewHolderFactory() {
    }

    public static ViewHolder createViewHolder(int viewType, View view) {
        switch (viewType) {
            case 0:
                return new UserInfoViewHolder(view);
            case 1:
            case 5:
                return new SimpleViewHolder(view);
            case 2:
                return new UserGeneralViewHolder(view);
            case 3:
                return new ConversationsViewHolder(view);
            default:
                throw new IllegalArgumentException("Unknown drawer view type " + viewType);
        }
    }
}
