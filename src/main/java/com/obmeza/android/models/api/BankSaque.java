/*
 * Holds only an objectId string and is the type of Saque's bank field.
 */
package com.obmeza.android.models.api;

public class BankSaque {
    public String objectId;
}
