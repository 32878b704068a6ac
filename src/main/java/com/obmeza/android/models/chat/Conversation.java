/*
 * Holds one chat conversation that Gson parses from JSON and that Java serialization can pass
 * around. Snake-case JSON keys map onto fields through @SerializedName, and fields without the
 * annotation use their own names as keys. The fields come in pairs for the from and to sides:
 * message counts, statuses and users. Getters and setters read and write the fields directly, with
 * no checks.
 */
package com.obmeza.android.models.chat;

import com.google.gson.annotations.SerializedName;
import com.obmeza.android.models.ConversationsStatus;

import java.io.Serializable;
import java.util.Date;

public class Conversation implements Serializable {

    /**
     * Fixed at 1, so Java serialization checks stored instances against this value; changing it
     * makes earlier serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    private Date lastMessageDate;
    @SerializedName("nr_messages")
    private int numberOfMessages;
    @SerializedName("nr_msg_to_read_from")
    private int numberOfMessagesToReadFrom;
    @SerializedName("nr_msg_to_read_to")
    private int numberOfMessagesToReadTo;
    /**
     * Uses the Product type from the models package, not the Product class in this chat package.
     */
    private com.obmeza.android.models.Product product;
    /**
     * Gson builds this class through its no-argument constructor, so these initial values (false,
     * 1 and 1) remain when the JSON lacks the key.
     */
    private boolean processed = false;
    @SerializedName("status_from")
    private int status_from = 1;
    @SerializedName("status_to")
    private int status_to = 1;
    /**
     * myConversationStatus and timeAgo are public and not transient, so Gson maps them using their
     * field names as keys.
     */
    public ConversationsStatus myConversationStatus;
    @SerializedName("user_to")
    private com.obmeza.android.models.User user_to;
    @SerializedName("user_from")
    private com.obmeza.android.models.User user_from;
    public String timeAgo;
    /**
     * transient keeps this flag out of both Java serialization and Gson, so it reads false after
     * either kind of deserialization.
     */
    public transient boolean myStatus;

    public Conversation() {
    }

    /**
     * Sets only the id; every other field stays null, 0 or its initial value.
     */
    public Conversation(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String value) {
        this.objectId = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date value) {
        lastMessageDate = value;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public void setNumberOfMessages(int value) {
        numberOfMessages = value;
    }

    public int getNumberOfMessagesToReadFrom() {
        return numberOfMessagesToReadFrom;
    }

    public void setNumberOfMessagesToReadFrom(int value) {
        numberOfMessagesToReadFrom = value;
    }

    public int getNumberOfMessagesToReadTo() {
        return numberOfMessagesToReadTo;
    }

    public void setNumberOfMessagesToReadTo(int value) {
        numberOfMessagesToReadTo = value;
    }

    public com.obmeza.android.models.Product getProduct() {
        return product;
    }

    public void setProduct(com.obmeza.android.models.Product value) {
        product = value;
    }

    public int getStatus_from() {
        return status_from;
    }

    public void setStatus_from(int status_from) {
        this.status_from = status_from;
    }

    public int getStatus_to() {
        return status_to;
    }

    public void setStatus_to(int status_to) {
        this.status_to = status_to;
    }

    public com.obmeza.android.models.User getUser_to() {
        return user_to;
    }

    public void setUser_to(com.obmeza.android.models.User user_to) {
        this.user_to = user_to;
    }

    public com.obmeza.android.models.User getUser_from() {
        return user_from;
    }

    public void setUser_from(com.obmeza.android.models.User user_from) {
        this.user_from = user_from;
    }

    /**
     * Static accessor for the serialization id above; it returns 1.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
