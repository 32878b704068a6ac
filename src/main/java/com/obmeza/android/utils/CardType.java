package com.obmeza.android.utils;

/**
 * Card brand told from the leading digits (BIN) of a card number. The Brazilian brands (Elo,
 * Hipercard, Hiper) share prefixes with the international ones, so they are tested first.
 */
public enum CardType {
    ELO,
    HIPERCARD,
    HIPER,
    AMEX,
    DINERS,
    DISCOVER,
    MASTERCARD,
    VISA,
    UNKNOWN;

    /**
     * Elo BIN ranges, as inclusive pairs of six-digit prefixes.
     */
    private static final int[][] ELO_RANGES = {
            {401178, 401179}, {431274, 431274}, {438935, 438935}, {451416, 451416},
            {457393, 457393}, {457631, 457632}, {504175, 504175}, {506699, 506778},
            {509000, 509999}, {627780, 627780}, {636297, 636297}, {636368, 636368},
            {650031, 650033}, {650035, 650051}, {650405, 650439}, {650485, 650538},
            {650541, 650598}, {650700, 650718}, {650720, 650727}, {650901, 650920},
            {651652, 651679}, {655000, 655019}, {655021, 655058}
    };

    private static final int[] HIPER_BINS = {637095, 637568, 637599, 637609, 637612};

    /**
     * Brand of the given number; anything but digits is ignored, and fewer than six digits or an
     * unknown prefix give UNKNOWN.
     */
    public static CardType detect(String cardNumber) {
        if (cardNumber == null) {
            return UNKNOWN;
        }
        String digits = cardNumber.replaceAll("[^0-9]", "");
        if (digits.length() < 6) {
            return UNKNOWN;
        }
        int bin = Integer.parseInt(digits.substring(0, 6));
        int two = bin / 10000;
        int three = bin / 1000;
        int four = bin / 100;

        for (int[] range : ELO_RANGES) {
            if (bin >= range[0] && bin <= range[1]) {
                return ELO;
            }
        }
        if (bin == 606282 || four == 3841) {
            return HIPERCARD;
        }
        for (int hiperBin : HIPER_BINS) {
            if (bin == hiperBin) {
                return HIPER;
            }
        }
        if (two == 34 || two == 37) {
            return AMEX;
        }
        if ((three >= 300 && three <= 305) || three == 309 || two == 36 || two == 38 || two == 39) {
            return DINERS;
        }
        if (four == 6011 || (bin >= 622126 && bin <= 622925) || (three >= 644 && three <= 649) || two == 65) {
            return DISCOVER;
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return MASTERCARD;
        }
        if (digits.charAt(0) == '4') {
            return VISA;
        }
        return UNKNOWN;
    }
}
