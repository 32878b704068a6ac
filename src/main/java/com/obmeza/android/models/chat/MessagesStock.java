/*
 * Holds the messages that Gson reads from the "data" array; the list starts empty so it is never
 * null before parsing.
 */
package com.obmeza.android.models.chat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessagesStock implements Serializable {
    @SerializedName("data")
    public List<Message> listMessages = new ArrayList<>();

}
