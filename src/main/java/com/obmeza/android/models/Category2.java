package com.obmeza.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A product category as kept in the "categories" preferences ({"data": [category, ...]}) and
 * handed between screens. Id 0 stands for "no category". Also Serializable, because the
 * Serializable Products keeps its category.
 */
public class Category2 implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = Category2.class.getSimpleName();

    private int id;
    private String name;
    /**
     * Icon shown for the category in lists and menus.
     */
    private String iconUrl;
    /**
     * Pink variant of the icon, shown for the selected category.
     */
    private String iconPinkUrl;

    public Category2() {
    }

    public Category2(int id) {
        this.id = id;
    }

    protected Category2(Parcel in) {
        id = in.readInt();
        name = in.readString();
        iconUrl = in.readString();
        iconPinkUrl = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconPinkUrl() {
        return iconPinkUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(iconPinkUrl);
    }

    public static final Creator<Category2> CREATOR = new Creator<Category2>() {
        @Override
        public Category2 createFromParcel(Parcel in) {
            return new Category2(in);
        }

        @Override
        public Category2[] newArray(int size) {
            return new Category2[size];
        }
    };

    @Override
    public String toString() {
        return "Category2{id=" + id + ", name='" + name + "'}";
    }
}
