package com.obmeza.android.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The client-side checks of the payment forms: CPF check digits, card number (Luhn and length)
 * and the card brand told from the number's prefix.
 */
public class PaymentValidationTest {

    @Test
    public void cpfNeedsBothCheckDigitsRight() {
        assertTrue(PersonCodeUtils.isCpfValid("52998224725"));
        // Second digit consistent with the first ten, but the first check digit is wrong.
        assertFalse(PersonCodeUtils.isCpfValid("52998224733"));
        // First check digit right, second wrong.
        assertFalse(PersonCodeUtils.isCpfValid("52998224726"));
    }

    @Test
    public void cpfRejectsRepeatedDigitsAndAnythingButElevenDigits() {
        // Passes the check digit arithmetic, but is a known fake.
        assertFalse(PersonCodeUtils.isCpfValid("11111111111"));
        assertFalse(PersonCodeUtils.isCpfValid("529.982.247-25"));
        assertFalse(PersonCodeUtils.isCpfValid("5299822472"));
        assertFalse(PersonCodeUtils.isCpfValid(null));
    }

    @Test
    public void cardNumberMustPassLuhnIgnoringSpacesAndDashes() {
        assertTrue(MoipValidator.isValidCreditCard("4111111111111111"));
        assertFalse(MoipValidator.isValidCreditCard("4111111111111112"));
        assertTrue(MoipValidator.isValidCreditCard("4111 1111 1111 1111"));
        assertTrue(MoipValidator.isValidCreditCard("4111-1111-1111-1111"));
        assertFalse(MoipValidator.isValidCreditCard("4111a11111111111"));
        assertFalse(MoipValidator.isValidCreditCard(null));
    }

    @Test
    public void cardNumberTakesThirteenToNineteenDigits() {
        // Each of these passes the Luhn check.
        assertFalse(MoipValidator.isValidCreditCard("400000000002"));
        assertTrue(MoipValidator.isValidCreditCard("4000000000006"));
        assertTrue(MoipValidator.isValidCreditCard("4000000000000000006"));
        assertFalse(MoipValidator.isValidCreditCard("40000000000000000002"));
    }

    @Test
    public void detectsInternationalBrandsByPrefix() {
        assertEquals(CardType.VISA, CardType.detect("4111111111111111"));
        assertEquals(CardType.MASTERCARD, CardType.detect("5555555555554444"));
        assertEquals(CardType.MASTERCARD, CardType.detect("2221000000000009"));
        assertEquals(CardType.AMEX, CardType.detect("378282246310005"));
        assertEquals(CardType.DINERS, CardType.detect("30569309025904"));
        assertEquals(CardType.DINERS, CardType.detect("36123400000004"));
        assertEquals(CardType.DISCOVER, CardType.detect("6011111111111117"));
        assertEquals(CardType.DISCOVER, CardType.detect("6221260000000000"));
    }

    @Test
    public void brazilianBrandsWinOverTheInternationalOnesSharingTheirPrefix() {
        // Would be Visa by its leading 4.
        assertEquals(CardType.ELO, CardType.detect("4011780000000006"));
        // Would be Discover by its leading 65.
        assertEquals(CardType.ELO, CardType.detect("6500310000000005"));
        assertEquals(CardType.ELO, CardType.detect("6362970000457013"));
        // Would be Diners by its leading 38.
        assertEquals(CardType.HIPERCARD, CardType.detect("3841000000000007"));
        assertEquals(CardType.HIPERCARD, CardType.detect("6062825624254001"));
        assertEquals(CardType.HIPER, CardType.detect("6375680000000003"));
    }

    @Test
    public void unknownPrefixOrTooFewDigitsIsUnknown() {
        // JCB is not taken.
        assertEquals(CardType.UNKNOWN, CardType.detect("3530111333300000"));
        assertEquals(CardType.UNKNOWN, CardType.detect("41111"));
        assertEquals(CardType.UNKNOWN, CardType.detect(null));
        // Separators are ignored when reading the prefix.
        assertEquals(CardType.AMEX, CardType.detect("3782 822463 10005"));
    }
}
