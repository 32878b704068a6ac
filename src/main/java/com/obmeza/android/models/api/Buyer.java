package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * The buying side of a purchase: {userId, name}.
 */
public class Buyer implements Serializable {

    private String userId;
    private String name;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
