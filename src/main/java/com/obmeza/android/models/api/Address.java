/*
 * Holds a postal address as a serializable value; Gson maps the JSON keys street, postalCode and
 * streetNumber onto address, cep and number.
 */
package com.obmeza.android.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Address implements Serializable {

    @SerializedName("street")
    public String address;
    @SerializedName("postalCode")
    public String cep;

    @SerializedName("streetNumber")
    public String number;

    public String complement;
    public String city;
    public String name;
}
