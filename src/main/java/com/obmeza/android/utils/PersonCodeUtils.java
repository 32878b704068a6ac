package com.obmeza.android.utils;

/**
 * Checks Brazilian person codes.
 */
public final class PersonCodeUtils {

    private PersonCodeUtils() {
    }

    /**
     * Validates a CPF given as 11 digits (no mask): both check digits must match, and a number
     * made of one repeated digit (such as 111.111.111-11) is rejected.
     */
    public static boolean isCpfValid(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}")) {
            return false;
        }
        boolean allSame = true;
        for (int i = 1; i < 11; i++) {
            if (cpf.charAt(i) != cpf.charAt(0)) {
                allSame = false;
                break;
            }
        }
        if (allSame) {
            return false;
        }
        int firstDigit = cpfCheckDigit(cpf, 9);
        int secondDigit = cpfCheckDigit(cpf, 10);
        return firstDigit == (cpf.charAt(9) - '0') && secondDigit == (cpf.charAt(10) - '0');
    }

    /**
     * Check digit over the first length digits, with weights length + 1 down to 2.
     */
    private static int cpfCheckDigit(String cpf, int length) {
        int sum = 0;
        int weight = length + 1;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * weight;
            weight--;
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
