/*
 * Holds a card's number, holder name, CPF, expiry and phone as plain strings. It has setters only
 * and no getters, so its values are read out through its fields. The setters store each value
 * exactly as given, with no checks on format or length.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * A card to add to the wallet, with its holder's CPF and phone.
 */
public class CreditCard_ implements Serializable {

    private String number;
    private String fullname;
    private String cpf;
    /**
     * The month and year are kept as two separate strings, so each one is set on its own.
     */
    private String expirationMonth;
    private String expirationYear;
    private String areaCode;
    private String countryCode;
    private String phone;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
