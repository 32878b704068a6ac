/*
 * Wraps the Purchase list read from the JSON key data, which starts empty when the key is absent.
 */
package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultPurchaseAPI implements Serializable {
    @SerializedName("data")
    public List<Purchase> listPurchases = new ArrayList<>();
}
