/*
 * Holds a title with an icon resource id, both package-visible.
 */
package com.obmeza.android.models;

public class Item {
    String mTitle;
    int mIconRes;

    public Item(String title, int iconRes) {
        this.mTitle = title;
        this.mIconRes = iconRes;
    }
}
