package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * A user's account at the payments service: personal data, address and phone as sent when the
 * account is created or updated, and the status and wallet the server answers with. Serializable,
 * as it is passed to the payment screens in an Intent.
 */
public class UserWallet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String name;
    private String lastName;
    private String sellerName;
    private String email;
    /**
     * The CPF.
     */
    private String taxDocumentNumber;
    /**
     * yyyy-MM-dd.
     */
    private String birthDate;
    private String phoneCountry;
    private String phoneArea;
    private String phoneNumber;
    private String country;
    /**
     * Two-letter abbreviation, e.g. "SP".
     */
    private String state;
    private String city;
    private String district;
    private String street;
    private String address;
    private String streetNumber;
    public String complement;
    private String postalCode;
    /**
     * Set by the server: "DONE" or "GOT_SELLER" once the user can sell.
     */
    private String status;
    private Wallet wallet;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTaxDocumentNumber(String taxDocumentNumber) {
        this.taxDocumentNumber = taxDocumentNumber;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setPhoneCountry(String phoneCountry) {
        this.phoneCountry = phoneCountry;
    }

    public void setPhoneArea(String phoneArea) {
        this.phoneArea = phoneArea;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStatus() {
        return status;
    }

    public Wallet getWallet() {
        return wallet;
    }
}
