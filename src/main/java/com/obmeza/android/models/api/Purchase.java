/*
 * Holds one purchase, the element type of ResultPurchaseAPI's list. Gson maps the JSON keys
 * useDelivery, status and objectId onto differently named fields and fills the private id fields
 * by reflection.
 */
package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Purchase implements Serializable {

    @SerializedName("useDelivery")
    public boolean delivery;

    /**
     * Gson turns the status string into a PurchaseStatus by constant name; a name that matches no
     * constant leaves this field null.
     */
    @SerializedName("status")
    public PurchaseStatus purchaseStatus;

    public String statusName;
    public String statusColor;
    public String statusMessage;
    /**
     * Boxed numbers and objects stay null when their key is absent, whereas the primitives
     * delivery and globalFee default to false and 0.
     */
    public Double amount;
    public Product product;
    public Buyer buyer;
    public Seller seller;
    public String boletoLink;
    public Boolean useBoleto;
    public Tracking tracking;
    public String timeAgo;

    public Address address;
    public String createdAt;
    public Integer sellerFee;
    public Integer installments;
    public Double amountForSeller;
    public int globalFee;

    public String globalFeeText;
    public String sellerFeeText;
    @SerializedName("objectId")
    public String purchaseId;

    /**
     * Reached in code only through the accessors below, while Gson fills them by field name.
     */
    private String cvc;
    private String cardId;
    private String buyerId;
    private String productId;
    private String userId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
