/*
 * Models a wallet as a serializable bean with an id, a Double amount, a UserAccount__, lists of
 * Card__ and Bank____ entries, and seller and buyer identifiers. Each field has a plain getter and
 * setter.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Wallet______ implements Serializable {

    private String objectId;
    private Double amount;
    private UserAccount__ userAccount;

    /**
     * The lists begin empty, so getCards and getBanks give non-null results until a setter
     * replaces them; passing null to setCards or setBanks stores null.
     */
    private List<Card__> cards = new ArrayList<>();
    private List<Bank____> banks = new ArrayList<>();

    private String moipSellerId;
    private String moipSellerToken;
    private String moipSellerPublicKey;

    private String moipBuyerId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public UserAccount__ getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(UserAccount__ userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * Hands back the wallet's own list, so any change made through the returned list alters this
     * wallet.
     */
    public List<Card__> getCards() {
        return cards;
    }

    /**
     * Stores the given list reference without copying, so changes the caller makes to that list
     * afterwards are visible here.
     */
    public void setCards(List<Card__> cards) {
        this.cards = cards;
    }

    public List<Bank____> getBanks() {
        return banks;
    }

    public void setBanks(List<Bank____> banks) {
        this.banks = banks;
    }

    public String getMoipSellerId() {
        return moipSellerId;
    }

    public void setMoipSellerId(String moipSellerId) {
        this.moipSellerId = moipSellerId;
    }

    public String getMoipSellerToken() {
        return moipSellerToken;
    }

    public void setMoipSellerToken(String moipSellerToken) {
        this.moipSellerToken = moipSellerToken;
    }

    public String getMoipSellerPublicKey() {
        return moipSellerPublicKey;
    }

    public void setMoipSellerPublicKey(String moipSellerPublicKey) {
        this.moipSellerPublicKey = moipSellerPublicKey;
    }

    public String getMoipBuyerId() {
        return moipBuyerId;
    }

    public void setMoipBuyerId(String moipBuyerId) {
        this.moipBuyerId = moipBuyerId;
    }
}
