package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * Paging data of a list response ("info"): how many items there are and where the page starts.
 */
public class Info implements Serializable {

    private static final long serialVersionUID = 1L;

    public int total_products;
    public int offset;
}
