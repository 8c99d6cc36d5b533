/*
 * Converts possibly-null gateway values to text, formats amounts and masks numbers for display.
 * Every alias calls toText or mask, so a change to those two reaches all callers.
 */
package com.galriren.ry.pay.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text helpers for values read from gateway replies and for what the screens show.
 * The screens call the null-safe conversion under many names (toText, asString, valueOf, ...);
 * all of them give the value's text, or "" for null. The masking forms keep a number of
 * leading and trailing characters and put one '*' in place of each hidden character.
 */
public class StringUtil {

    public static String toText(Object value) {
        // Null gives "" and not the text "null" that string concatenation would give.
        return value == null ? "" : value.toString();
    }

    public static String asString(Object value) {
        return toText(value);
    }

    public static String valueOf(Object value) {
        return toText(value);
    }

    public static String getString(Object value) {
        return toText(value);
    }

    public static String toStr(Object value) {
        return toText(value);
    }

    public static String stringOf(Object value) {
        return toText(value);
    }

    public static String nullToEmpty(Object value) {
        return toText(value);
    }

    public static String safeString(Object value) {
        return toText(value);
    }

    public static String safeToString(Object value) {
        return toText(value);
    }

    public static String toSafeString(Object value) {
        return toText(value);
    }

    public static String toStringSafe(Object value) {
        return toText(value);
    }

    public static String toStringValue(Object value) {
        return toText(value);
    }

    /**
     * The text without surrounding blanks, "" for null.
     */
    public static String format(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * An amount with two decimals ("12.5" gives "12.50"); null or text that is no number gives
     * "0.00".
     */
    public static String formatAmount(Object value) {
        // Trimming before parsing lets " 12.5 " pass; an empty string throws NumberFormatException
        // and gives "0.00".
        String text = toText(value).trim();
        try {
            // HALF_UP rounds halves away from zero, so "12.345" gives "12.35" and "-1.005" gives
            // "-1.01"; toPlainString avoids exponents, e.g. "1E+3" gives "1000.00".
            return new BigDecimal(text).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    /**
     * Keeps the first {@code head} and the last {@code tail} characters and writes '*' for each
     * one between, e.g. mask("6222021234567890", 4, 4) gives "6222********7890". Text no longer
     * than head + tail is returned as it is; null gives "".
     */
    public static String mask(String value, int head, int tail) {
        if (value == null) {
            return "";
        }
        int length = value.length();
        // Nothing is hidden when head and tail cover the whole text, e.g. a 4-character value with
        // head 2 and tail 2.
        if (length <= head + tail) {
            return value;
        }
        StringBuilder masked = new StringBuilder(value.substring(0, head));
        // E.g. "abcdefgh" with head 2 and tail 2 gives "ab****gh", with positions 2 to 5 starred.
        for (int i = head; i < length - tail; i++) {
            masked.append('*');
        }
        masked.append(value.substring(length - tail));
        return masked.toString();
    }

    public static String maskCardNo(String value, int head, int tail) {
        return mask(value, head, tail);
    }

    public static String maskMiddle(String value, int head, int tail) {
        return mask(value, head, tail);
    }

    public static String maskString(String value, int head, int tail) {
        return mask(value, head, tail);
    }
}
