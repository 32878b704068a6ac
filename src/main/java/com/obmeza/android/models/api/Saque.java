/*
 * Pairs a BankSaque reference with a Double amount, which is null until it is set.
 */
package com.obmeza.android.models.api;

public class Saque {
    public BankSaque bank;
    public Double amount;
}
