/*
 * Maps conversation status ints 1, 2 and 3 to enum constants; the status field is public and
 * mutable.
 */
package com.obmeza.android.models;

public enum ConversationsStatus {
    VISIBLE(1), REMOVED(2), ARCHIVIED(3);

    public int status;
    ConversationsStatus(int status) {
        this.status = status;
    }

    /**
     * Linear search over all constants; any unknown value, e.g. 7, returns VISIBLE rather than
     * null or an exception.
     */
    public static ConversationsStatus getFromValue(int conversationStatusInt) {
        for (ConversationsStatus status : values()) {
            if (status.status == conversationStatusInt) {
                return status;
            }
        }
        return VISIBLE;
    }

}
