package com.obmeza.android.utils;

/**
 * Client-side card checks done before a card is sent to the payment wallet (Moip).
 */
public final class MoipValidator {

    private static final int MIN_CARD_LENGTH = 13;
    private static final int MAX_CARD_LENGTH = 19;

    private MoipValidator() {
    }

    /**
     * True for 13 to 19 digits (spaces and dashes are ignored) that pass the Luhn check.
     */
    public static boolean isValidCreditCard(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (!digits.matches("\\d+")) {
            return false;
        }
        if (digits.length() < MIN_CARD_LENGTH || digits.length() > MAX_CARD_LENGTH) {
            return false;
        }
        return passesLuhn(digits);
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int n = digits.charAt(i) - '0';
            if (doubleIt) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
