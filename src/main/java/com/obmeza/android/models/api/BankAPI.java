/*
 * Carries bank account and holder details as a serializable value, with the account type kept as a
 * plain string.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;

public class BankAPI implements Serializable {

    public String fullname;
    public String accountCheckNumber;
    public String agencyCheckNumber;
    public String accountNumber;
    public String agencyNumber;
    public String holderName;
    public String bankName;
    /**
     * Stores the constant's name string rather than the enum, so it is "CHECKING" unless something
     * else is assigned.
     */
    public String type = BankType.CHECKING.name();
    public String cpf;
    public String bankCode;

    public enum BankType {
        CHECKING, SAVING
    }
}
