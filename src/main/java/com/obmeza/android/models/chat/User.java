/*
 * Serializable because Message, which holds a sender and a recipient of this type, is
 * Serializable; objectId has a setter, while public_username has only a getter.
 */
package com.obmeza.android.models.chat;

import java.io.Serializable;

/**
 * A chat participant: {objectId, public_username}.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private String public_username;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getPublic_username() {
        return public_username;
    }
}
