/*
 * A drawer row with an id, layout type and icon that are fixed at construction, plus texts and a
 * picture URL that can change later. Equality and hash code cover those six values, so two rows
 * built separately but showing the same content compare equal.
 */
package com.obmeza.android.models;

import android.support.annotation.DrawableRes;

/**
 * One row of the navigation drawer. The type id picks the row layout (0 user info, 1 settings,
 * 2 general, 3 conversations, 5 Facebook settings); the id tells the rows apart.
 */
public class DrawerMenuItem {

    private final int id;
    private final int typeId;
    @DrawableRes
    private final int iconResource;
    /**
     * These three fields feed equals and hashCode, so calling their setters on an item already in
     * a hash-based collection changes its hash and can make it unfindable there.
     */
    private String firstText;
    private String secondaryText;
    /**
     * Picture URL of the user info row; "false" or null means the default photo.
     */
    private String urlImage;
    /**
     * Left out of equals and hashCode, so selecting a row never changes whether it equals another
     * row.
     */
    public boolean selected;

    public DrawerMenuItem(int id, int typeId, @DrawableRes int iconResource, String firstText) {
        this.id = id;
        this.typeId = typeId;
        this.iconResource = iconResource;
        this.firstText = firstText;
    }

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    @DrawableRes
    public int getIconResource() {
        return iconResource;
    }

    public String getFirstText() {
        return firstText;
    }

    public void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    /**
     * Same row showing the same content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DrawerMenuItem)) {
            return false;
        }
        DrawerMenuItem other = (DrawerMenuItem) o;
        // All three strings are compared through same, so two rows whose secondary text is null in
        // both are still equal.
        return id == other.id
                && typeId == other.typeId
                && iconResource == other.iconResource
                && same(firstText, other.firstText)
                && same(secondaryText, other.secondaryText)
                && same(urlImage, other.urlImage);
    }

    @Override
    public int hashCode() {
        // The fields are mixed in the same order that equals checks them; for example id 1, type
        // 2, icon 0 and all texts null give ((1·31+2)·31+0)·31·31·31 = 30476193.
        int result = id;
        result = 31 * result + typeId;
        result = 31 * result + iconResource;
        result = 31 * result + (firstText != null ? firstText.hashCode() : 0);
        result = 31 * result + (secondaryText != null ? secondaryText.hashCode() : 0);
        result = 31 * result + (urlImage != null ? urlImage.hashCode() : 0);
        return result;
    }

    /**
     * Null-safe comparison: two nulls are equal, and a null and a non-null value are not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
