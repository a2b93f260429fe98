// Stand-in for Stripe's Card: card details and their local validation.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    /**
     * Name, address and currency are ignored here and have no getters, unlike Stripe's Card, which
     * keeps them.
     */
    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name,
                String addressLine1, String addressLine2, String addressCity, String addressState,
                String addressZip, String addressCountry, String currency) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** Number: 13-19 digits passing the Luhn check; expiry month 1-12, not past; CVC 3-4 digits. */
    public boolean validateCard() {
        if (number == null || !number.matches("\\d{13,19}") || !luhn(number)) {
            return false;
        }
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        if (expYear < year || (expYear == year && expMonth < now.get(Calendar.MONTH) + 1)) {
            return false;
        }
        // Any brand passes with 3 or 4 digits here; Stripe requires 4 for American Express and 3
        // otherwise.
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public String getLast4() {
        return number.substring(number.length() - 4);
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getBrand() {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.matches("5[1-5].*")) {
            return "MasterCard";
        }
        if (number.length() >= 4) {
            int prefix = Integer.parseInt(number.substring(0, 4));
            if (prefix >= 2221 && prefix <= 2720) {
                return "MasterCard";
            }
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return "American Express";
        }
        if (number.startsWith("6011") || number.startsWith("65")) {
            return "Discover";
        }
        return "Unknown";
    }
}
