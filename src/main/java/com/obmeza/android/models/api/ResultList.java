/*
 * Wraps a generic list from the JSON key data, together with an Info object and a chat User.
 */
package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultList<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so results stays non-null when data is absent.
     */
    @SerializedName("data")
    public List<T> results = new ArrayList<>();

    public Info info = new Info();
    public com.obmeza.android.models.chat.User user;
}
