/*
 * A plain holder for a seller's user id and name, with a getter and a setter for each field and no
 * checks on the values.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * The selling side of a purchase: {userId, name}.
 */
public class Seller implements Serializable {

    private String userId;
    private String name;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
