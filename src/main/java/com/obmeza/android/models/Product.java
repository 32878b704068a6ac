package com.obmeza.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product as the REST API exchanges it: posted to "product/add" after an upload, and nested in
 * chat conversations ({objectId, name, price, description, product_images, categoryId}).
 * Unset fields stay null so Gson leaves them out of a request.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private String name;
    private String description;
    private Integer price;
    private Integer categoryId;
    private Integer status;
    private User user;
    private ArrayList<String> product_images;
    private Double latitude;
    private Double longitude;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The price as text, as screens show it and pass it on; null when unknown.
     */
    public String getPrice() {
        return price == null ? null : String.valueOf(price);
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    /**
     * 0 when the product has no category.
     */
    public int getCategoryId() {
        return categoryId == null ? 0 : categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<String> getProduct_images() {
        return product_images;
    }

    public void setProduct_images(ArrayList<String> product_images) {
        this.product_images = product_images;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
