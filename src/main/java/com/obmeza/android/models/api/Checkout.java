package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * A withdrawal from the wallet as listed among the wallet events ("checkout").
 */
public class Checkout implements Serializable {

    /**
     * Withdrawn amount as the server writes it.
     */
    private String amount;

    public String getAmount() {
        return amount;
    }
}
