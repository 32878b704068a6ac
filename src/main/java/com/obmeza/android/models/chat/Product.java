/*
 * A serializable product record whose public fields are read and written directly; the id-only
 * constructor leaves price at 0 and the other fields null.
 */
package com.obmeza.android.models.chat;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {

    private static final long serialVersionUID = 1L;
    public int price;
    public String objectId;
    public String name;
    public String description;
    public ArrayList<String> product_images;

    public Product() {

    }

    public Product(String objectId) {
        this.objectId = objectId;
    }

}
