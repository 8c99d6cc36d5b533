/*
 * Validates resident ID numbers one check at a time and stops at the first check that fails,
 * returning its message. All later checks work on the upper-cased number.
 */
package com.galriren.ry.pay.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks an 18-digit resident ID number: length and digits, the province code, the birth date
 * (a real day between 1900-01-01 and today) and the check digit (ISO 7064 MOD 11-2: the first 17
 * digits weighted 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2, the sum mod 11 picks from "10X98765432").
 * validate returns "" for a valid number, else the message to show.
 */
public class IdCardValidator {

    /**
     * instance and validator are the same object; validate keeps all its working values in locals,
     * so one object serves every caller.
     */
    public static final IdCardValidator instance = new IdCardValidator();
    public static final IdCardValidator validator = instance;

    private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
    private static final String CHECK_DIGITS = "10X98765432";
    /**
     * The codes are wrapped in commas so that searching for ",XX," matches whole two-digit entries
     * only.
     */
    private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,"
            + "44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

    public String validate(String idNumber) throws ParseException {
        if (idNumber == null || idNumber.length() != 18) {
            return "身份证号码长度应为18位";
        }
        // Upper-casing lets a lower-case x check digit pass.
        String number = idNumber.toUpperCase();
        if (!number.matches("\\d{17}[0-9X]")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X";
        }
        if (PROVINCES.indexOf("," + number.substring(0, 2) + ",") < 0) {
            return "身份证号码地区编码错误";
        }
        String birth = number.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // A ParseException goes to the caller instead of becoming a message.
        Date birthDate = format.parse(birth);
        // The formatter is lenient, so "19900230" parses as 2 March and formats back as
        // "19900302"; the mismatch rejects such impossible dates.
        if (!birth.equals(format.format(birthDate)) || birth.compareTo("19000101") < 0
                || birthDate.after(new Date())) {
            return "身份证号码出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        // E.g. a weighted sum of 35 gives 35 mod 11 = 2, so the last character must be 'X'.
        if (number.charAt(17) != CHECK_DIGITS.charAt(sum % 11)) {
            return "身份证号码校验码错误，不是合法的身份证号码";
        }
        return "";
    }
}
