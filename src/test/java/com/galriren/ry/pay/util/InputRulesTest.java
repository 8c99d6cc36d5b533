/*
 * Pins the validators the forms rest on with fixed examples. It covers AmountValidator's amount
 * and phone checks, IdCardValidator's checks and messages, StringUtil's masking,
 * BankCardFormatter's grouping and KsnUtils' reader serial matching. An empty string from validate
 * means the number passed; any other value is the message for the broken rule.
 */
package com.galriren.ry.pay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The input rules the forms rest on: amounts, phone and ID numbers, card-number masking and the
 * reader serial check.
 */
public class InputRulesTest {

    @Test
    public void amountsOfAtLeastOneYuanWithTwoDecimalsPass() {
        for (String ok : new String[] { "1", "1.00", "12.5", "100000.99" }) {
            // Both method names must accept these valid amounts.
            assertTrue(ok, AmountValidator.isValidAmount(ok));
            assertTrue(ok, AmountValidator.isValid(ok));
        }
        // The rejections by rule: null and empty, below one yuan (0 and 0.99), three decimals, a
        // leading zero, a point with no digits on one side, a sign, an inner blank and letters.
        for (String bad : new String[] { null, "", "0", "0.99", "1.001", "01", "1.", ".5", "-5", "1 0", "abc" }) {
            assertFalse(bad, AmountValidator.isValidAmount(bad));
        }
    }

    @Test
    public void phoneIsElevenDigitsStartingWithOne() {
        assertTrue(AmountValidator.isValidPhone("13800138000"));
        // Ten digits fail on length, a leading 2 fails on the first digit, and null gives false
        // rather than throwing.
        assertFalse(AmountValidator.isValidPhone("1380013800"));
        assertFalse(AmountValidator.isValidPhone("23800138000"));
        assertFalse(AmountValidator.isValidPhone(null));
    }

    @Test
    public void idNumberCheckDigitAndBirthDate() throws Exception {
        // 11010519491231002X: sum of the first 17 digits times 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2
        // = 7+9+0+5+0+20+2+9+24+27+7+18+30+5+0+0+4 = 167; 167 mod 11 = 2; "10X98765432"[2] = X.
        assertEquals("", IdCardValidator.instance.validate("11010519491231002X"));
        // A lower-case x is accepted as the check character, here reached through the validator
        // field.
        assertEquals("", IdCardValidator.validator.validate("11010519491231002x"));
        // 440524198001010013: 28+36+0+25+16+16+2+9+48+0+0+9+0+5+0+0+2 = 196; 196 mod 11 = 9 -> 3.
        assertEquals("", IdCardValidator.instance.validate("440524198001010013"));

        // Changing the check character from X to 1 leaves every other part valid, so only the
        // check-digit message comes back.
        assertEquals("身份证号码校验码错误，不是合法的身份证号码", IdCardValidator.instance.validate("110105194912310021"));
        // February 30 does not exist. The next two numbers have birth years 2099 and 1880, and
        // both are refused as well.
        assertEquals("身份证号码出生日期无效", IdCardValidator.instance.validate("110105194902300021"));
        assertEquals("身份证号码出生日期无效", IdCardValidator.instance.validate("110105209912310021"));
        assertEquals("身份证号码出生日期无效", IdCardValidator.instance.validate("440524188001010014"));
        // This is the valid number with its region code changed to 99, which is refused.
        assertEquals("身份证号码地区编码错误", IdCardValidator.instance.validate("99010519491231002X"));
        // Fifteen characters are refused on length alone.
        assertEquals("身份证号码长度应为18位", IdCardValidator.instance.validate("110105491231002"));
        assertEquals("身份证号码前17位应为数字，最后一位应为数字或X", IdCardValidator.instance.validate("1101051949123100AX"));
    }

    @Test
    public void masksKeepHeadAndTail() {
        // Sixteen characters keeping 4 + 4 leave 8 stars. Keeping 8 + 3 turns the middle 5 into
        // stars.
        assertEquals("6222********7890", StringUtil.mask("6222021234567890", 4, 4));
        assertEquals("62220212*****890", StringUtil.maskCardNo("6222021234567890", 8, 3));
        assertEquals("张*", StringUtil.maskString("张三", 1, 0));
        // Masking counts characters, so each Chinese character takes one position.
        assertEquals("欧*修", StringUtil.maskString("欧阳修", 1, 1));
        // When head plus tail reach the full length, the text is returned unchanged; null gives an
        // empty string.
        assertEquals("123", StringUtil.maskMiddle("123", 4, 4));
        assertEquals("", StringUtil.mask(null, 4, 4));
        // Digits are grouped in fours, with the last group shorter when the length is not a
        // multiple of four: 19 digits give 4+4+4+4+3.
        assertEquals("6222 0212 3456 7890 123", BankCardFormatter.format("6222021234567890123"));
    }

    @Test
    public void readerSerialMustStartWithTheBoundOne() {
        assertTrue(KsnUtils.matches("ABCDEF123456", "ABCDEF123456"));
        // Bound with the first 12 characters of a longer CSN, case and blanks ignored.
        assertTrue(KsnUtils.isMatchingDevice("abcdef1234567890", " ABCDEF123456 "));
        // A different tail of the same length fails, a serial shorter than the bound value fails,
        // and an empty bound value matches nothing.
        assertFalse(KsnUtils.checkKsn("ABCDEF999999", "ABCDEF123456"));
        assertFalse(KsnUtils.isKsnValid("ABCDEF12", "ABCDEF123456"));
        assertFalse(KsnUtils.matchKsn("ABCDEF123456", ""));
        // null on either side gives false.
        assertFalse(KsnUtils.matches(null, "ABCDEF123456"));
        assertFalse(KsnUtils.matches("ABCDEF123456", null));
    }
}
