package com.obmeza.android.models.chat;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat message. The server gives objectId, createdAt and timeAgo; a message written here
 * carries localObjectId until the server has it, and sent tells how its sending went (null while
 * under way).
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private String message;
    private User user_from;
    private User user_to;
    private Date createdAt;
    public String timeAgo;
    /**
     * True until the message has been shown once (the arrival sound plays for it).
     */
    public boolean isnew;
    public String localObjectId;
    public Boolean sent;

    public String getObjectId() {
        return objectId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getUser_from() {
        return user_from;
    }

    public void setUser_from(User user_from) {
        this.user_from = user_from;
    }

    public User getUser_to() {
        return user_to;
    }

    public void setUser_to(User user_to) {
        this.user_to = user_to;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
