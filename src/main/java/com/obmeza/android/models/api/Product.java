package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The product of a purchase as the cart API sends it, with its seller.
 */
public class Product implements Serializable {

    private String objectId;
    private String name;
    private String description;
    /**
     * Whole reais, as the screens show it ("R$ 90", "90,00").
     */
    private Integer price;
    private Integer categoryId;
    public String categoryName;
    private String city;
    /**
     * URL of the main picture.
     */
    private String image;
    private Integer status;
    private String timeAgo;
    private User user;
    public Double latitude;
    public Double longitude;
    /**
     * Without shipment the product is handed over in person.
     */
    public boolean shipment;
    public Boolean paymentWithoutShipment;
    @SerializedName("product_images")
    public List<String> productImages;
    public Boolean like;
    public Boolean dislike;
    public Double likeProportion;
    public Double reviewsRatingSeller;
    public String shareLink;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPrice() {
        return price;
    }

    /**
     * 0 when the product has no category.
     */
    public int getCategoryId() {
        return categoryId == null ? 0 : categoryId;
    }

    public String getCity() {
        return city;
    }

    public String getImage() {
        return image;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public User getUser() {
        return user;
    }
}
