/*
 * Formats card numbers for display by regrouping their characters into fours.
 */
package com.galriren.ry.pay.util;

/**
 * Shows a card number in groups of four, e.g. "6222021234567890123" as
 * "6222 0212 3456 7890 123". Blanks already in the text are dropped first; null gives "".
 */
public class BankCardFormatter {

    public static String format(String cardNo) {
        if (cardNo == null) {
            return "";
        }
        String digits = cardNo.replace(" ", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes in before positions 4, 8, 12 and so on but never before the first
            // character, so the last group can be shorter than four.
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(digits.charAt(i));
        }
        return grouped.toString();
    }
}
