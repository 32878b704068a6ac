/*
 * Holds one conversation entry: a Parse user and product object, an update date, an int
 * message_for_read, a conversation id, a columnToReset string and an object id. Every field except
 * objectId can be changed through setters or directly, since most fields are package-private or
 * public, so instances are not safe to share as fixed values.
 */
package com.obmeza.android.models;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

public class Conversations {
    /**
     * Public counters the constructor never sets; they start at 0 and have no accessors.
     */
    public int nr_msg_to_read_from;
    public int nr_msg_to_read_to;
    int id;
    ParseUser user;
    ParseObject product;
    Date updatedAt;
    int message_for_read;
    String conversationId;
    String columnToReset;
    /**
     * The only final field, set once in the constructor; it is separate from the int id, which has
     * a setter.
     */
    private final String objectId;

    public Conversations(int id, ParseUser user, ParseObject product, Date updatedAt, int message_for_read, String conversationId, String columnToReset, String objectId) {
        this.id = id;
        this.user = user;
        this.product = product;
        this.updatedAt = updatedAt;
        this.message_for_read = message_for_read;
        this.conversationId = conversationId;
        this.columnToReset = columnToReset;
        this.objectId = objectId;

    }

    public String getObjectId() {
        return objectId;
    }

    public String getColumnToReset() {
        return columnToReset;
    }

    public void setColumnToReset(String columnToReset) {
        this.columnToReset = columnToReset;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getMessage_for_read() {
        return message_for_read;
    }

    public void setMessage_for_read(int message_for_read) {
        this.message_for_read = message_for_read;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ParseUser getUser() {
        return user;
    }

    public void setUser(ParseUser user) {
        this.user = user;
    }

    public ParseObject getProduct() {
        return product;
    }

    public void setProduct(ParseObject product) {
        this.product = product;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
