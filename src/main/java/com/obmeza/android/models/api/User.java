package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The seller nested in an API product: {objectId, public_username}.
 */
public class User implements Serializable {

    private String objectId;
    @SerializedName("public_username")
    private String publicUsername;

    public String getObjectId() {
        return objectId;
    }

    public String getPublicUsername() {
        return publicUsername;
    }
}
