/*
 * Two static pattern checks that share nothing but the compiled patterns. An amount must match the
 * decimal pattern in full and then compare at or above 1 as a BigDecimal. So "1", "1.0" and
 * "12.34" pass, while "0.99", "01", "1." and "1.234" fail. isValid is the same check under another
 * name.
 */
package com.galriren.ry.pay.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * The rules behind the amount screens' "金额格式不正确且至少1元": an amount is a plain decimal
 * number with at most two decimals and no leading zero, and at least 1 yuan. A phone number is
 * eleven digits starting with 1.
 */
public class AmountValidator {

    private static final Pattern AMOUNT = Pattern.compile("(0|[1-9]\\d*)(\\.\\d{1,2})?");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final BigDecimal MINIMUM = BigDecimal.ONE;

    public static boolean isValidAmount(String amount) {
        if (amount == null || !AMOUNT.matcher(amount).matches()) {
            return false;
        }
        // compareTo ignores scale, so "1.00" equals the minimum and passes.
        return new BigDecimal(amount).compareTo(MINIMUM) >= 0;
    }

    public static boolean isValid(String amount) {
        return isValidAmount(amount);
    }

    public static boolean isValidPhone(String phone) {
        // Only the shape is checked: "12345678901" passes, while ten-digit numbers and numbers
        // with a leading "+" fail.
        return phone != null && PHONE.matcher(phone).matches();
    }
}
