/*
 * Models a saved payment card as a serializable bean of private fields with accessors, plus a
 * static helper that maps an operator name to its brand icon. The OPERATORS constants are the
 * lowercase keys that getIcon compares against.
 */
package com.obmeza.android.models.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.obmeza.android.R;

import java.io.Serializable;

public class Card implements Serializable {

    private String objectId;
    private String lastDigits;
    private String operator;
    private String createdAt;
    private String cvc;

    private String provider;
    private String providerId;
    private Wallet_ wallet;
    private String token;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Wallet_ getWallet() {
        return wallet;
    }

    public void setWallet(Wallet_ wallet) {
        this.wallet = wallet;
    }

    /**
     * These values are lowercase because getIcon lowercases its input before comparing, so any
     * uppercase constant here could never match.
     */
    public interface OPERATORS {
        String VISA = "visa";
        String MASTER = "mastercard";
        String AMEX = "amex";
        String DINERS = "diners";

        String ELO = "elo";
        String HIPER = "hiper";
        String HIPERCARD = "hipercard";
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Lowercases the operator and switches on it: "VISA" becomes "visa" and gives ic_card_visa,
     * while an unlisted name such as "jcb" falls to ic_card_generic. The operator must be
     * non-null, since toLowerCase is called on it directly.
     */
    @NonNull
    public static Drawable getIcon(Context context, String operator) {
        String brand = operator;
        int resId;

        switch (brand.toLowerCase()) {
            case OPERATORS.VISA:
                resId = R.drawable.ic_card_visa;
                break;
            case OPERATORS.MASTER:
                resId = R.drawable.ic_card_masters;
                break;
            case OPERATORS.AMEX:
                resId = R.drawable.ic_card_amex;
                break;
            case OPERATORS.DINERS:
                resId = R.drawable.ic_card_diners;
                break;
            case OPERATORS.ELO:
                resId = R.drawable.ic_card_elo;
                break;
            case OPERATORS.HIPER:
                resId = R.drawable.ic_card_hiper;
                break;
            // "hipercard" is an exact match separate from "hiper", so each name gets its own icon
            // and neither matches the other by prefix.
            case OPERATORS.HIPERCARD:
                resId = R.drawable.ic_card_hipercard;
                break;
            default:
                resId = R.drawable.ic_card_generic;
                break;
        }

        // Every branch, including default, assigns resId, so a valid drawable id always reaches
        // this lookup through the given context's resources.
        return context.getResources().getDrawable(resId);
    }
}
