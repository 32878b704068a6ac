/*
 * Serializable profile record with plain getters and setters for identity, contact details,
 * location, and buyer and seller ratings. Its two static helpers look at the signed-in Parse user
 * rather than at any User instance. One reports whether the public username or the email is blank,
 * and the other lists display labels for whichever is blank.
 */
package com.obmeza.android.models;

import android.support.annotation.Nullable;

import com.parse.ParseUser;
import com.obmeza.android.utils.UserHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    // Default serial version ID
    private static final long serialVersionUID = 1L;
    public String slug;
    private String objectId;
    public String email;
    private String public_username;
    private String avatar;
    private String zipcode;
    private String city;
    /**
     * These are boxed Doubles, so a rating can stay null instead of defaulting to zero.
     */
    private Double reviewsRatingBuyer;
    private Double reviewsRatingSeller;
    private String country_code;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Get public user name
     */
    public String getPublic_username() {
        return public_username;
    }

    /**
     * Set user's public name
     */
    public void setPublic_username(String public_username) {
        this.public_username = public_username;
    }

    /**
     * Get user's avatar url
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * Set user's avatar url
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Get user's zipcode
     */
    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry_code() {
        return country_code;
    }

    /**
     * Returns null when UserHelper.isRegistered rejects the current user, so callers get three
     * outcomes. It returns true when the "username_public" field or the email is null or
     * whitespace only, and false otherwise.
     */
    public static @Nullable Boolean hasMissingFields() {
        ParseUser user = ParseUser.getCurrentUser();
        if (!UserHelper.isRegistered(user)) {
            return null;
        }
        String username = user.getString("username_public");
        String email = user.getEmail();
        // trim() makes a value made only of spaces, such as "  ", count as missing.
        return (username == null || username.trim().isEmpty()) || (email == null || email.trim().isEmpty());
    }

    /**
     * Builds display labels in a fixed order, name first and then email. With both blank the list
     * is ["Nome completo", "Email"], and with neither blank it is empty. Unlike hasMissingFields,
     * it skips the registration check.
     */
    public static ArrayList<String> getMissingFields() {
        ParseUser user = ParseUser.getCurrentUser();
        String username = user.getString("username_public");
        String email = user.getEmail();
        ArrayList<String> fields = new ArrayList<>();
        if (username == null || username.trim().isEmpty()) fields.add("Nome completo");
        if (email == null || email.trim().isEmpty()) fields.add("Email");
        return fields;
    }

    public void setReviewsRatingBuyer(Double reviewsRatingBuyer) {
        this.reviewsRatingBuyer = reviewsRatingBuyer;
    }

    public void setReviewsRatingSeller(Double reviewsRatingSeller) {
        this.reviewsRatingSeller = reviewsRatingSeller;
    }

    public Double getReviewsRatingBuyer() {
        return reviewsRatingBuyer;
    }

    public Double getReviewsRatingSeller() {
        return reviewsRatingSeller;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }


}
