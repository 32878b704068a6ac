package com.obmeza.android.ui.widgets.navigationdrawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the drawer row holders; NavigationDrawerAdapter casts it to the holder of each view
 * type.
 */
public abstract class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }
}
