package com.obmeza.android.models;

import java.io.Serializable;

/**
 * The push a screen was opened from, passed along under the "push-notification" extra so the
 * click can be tracked. cid names the campaign (e.g. "p-user-message" for a chat message).
 */
public class PushNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cid;
    private final String text;
    private final String type;

    public PushNotification(String cid, String text, String type) {
        this.cid = cid;
        this.text = text;
        this.type = type;
    }

    public String getCid() {
        return cid;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
