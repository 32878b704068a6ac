package com.obmeza.android.models;

import java.io.Serializable;

/**
 * One picture of a product's page, in the order the pager shows them.
 */
public class ProductImages implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int position;
    private final String image_src;
    private final String productId;
    /**
     * Title the full-screen gallery shows above the picture.
     */
    public String nameProduct;

    public ProductImages(int position, String image_src, String productId) {
        this.position = position;
        this.image_src = image_src;
        this.productId = productId;
    }

    public String getImage_src() {
        return image_src;
    }

    @Override
    public String toString() {
        return "ProductImages{position=" + position + ", image_src='" + image_src
                + "', productId='" + productId + "'}";
    }
}
