/*
 * Gson fills this list from the "data" array; the list starts empty, so it stays non-null when
 * that key is absent.
 */
package com.obmeza.android.models.chat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConversationStock {
    @SerializedName("data")
    public List<Conversation> conversationList = new ArrayList<>();

}
