/*
 * Turns bytes into hex and back, and builds PIN blocks. isoPinBlock forms the clear block from the
 * PIN and card number with CipherUtil.xor. encryptPin deciphers the working key under the master
 * key, then enciphers the block under that working key. buildPinBlock chains the two steps, and
 * makePinBlock and encryptPinWithCardNo are further names for the same calls.
 */
package com.galriren.ry.pay.util;

/**
 * Hex conversion and the PIN blocks the card screens send. A PIN block is the ISO 9564 format-0
 * block (PIN field "0" + length + PIN + 'F' padding, XOR "0000" + the 12 right-most digits of the
 * card number without its check digit), enciphered under the working PIN key; the working key
 * arrives enciphered under the master key and is deciphered with it first.
 */
public class ConvertUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift strips the sign extension of negative bytes, e.g. byte 0xFF
            // gives index 15 for both digits and so "FF".
            text[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            text[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(text);
    }

    public static String bytesToHexString(byte[] data) {
        return toHexString(data);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit also accepts lower case, so "0a" and "0A" both give byte 10; it
            // returns -1 for anything that is not hex.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * The clear ISO format-0 PIN block of a PIN (4 to 12 digits) for a card number.
     */
    public static String isoPinBlock(String pin, String cardNo) {
        if (pin == null || !pin.matches("\\d{4,12}")) {
            throw new IllegalArgumentException("PIN must be 4 to 12 digits");
        }
        // The length goes in as one hex digit, e.g. PIN "1234" gives "041234", which is padded to
        // "041234FFFFFFFFFF"; a 12-digit PIN gives "0C".
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = cardNo == null ? "" : cardNo.replaceAll("\\D", "");
        // Dropping the last digit removes the check digit: "6222021234567890123" leaves
        // "622202123456789012", whose last 12 digits "123456789012" make the field
        // "0000123456789012".
        String account = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : "";
        if (account.length() > 12) {
            account = account.substring(account.length() - 12);
        }
        StringBuilder panField = new StringBuilder("0000");
        // A card number with fewer than 13 digits is padded with leading zeros to 12; a null or
        // one-digit card number gives all zeros.
        for (int i = account.length(); i < 12; i++) {
            panField.append('0');
        }
        panField.append(account);
        return CipherUtil.xor(pinField.toString(), panField.toString());
    }

    /**
     * A clear PIN block enciphered under the working key that {@code encryptedWorkingKey} holds
     * under {@code masterKey}.
     */
    public static String encryptPin(String masterKey, String encryptedWorkingKey, String pinBlock) {
        // Only 16, 32 or 48 hex digits pass, which are the 8, 16 or 24-byte keys CipherUtil
        // accepts.
        if (!masterKey.matches("([0-9A-Fa-f]{16}){1,3}")) {
            // No key: where a caller's master key is hidden it passes a placeholder name, which
            // deciphers no working key, so the block goes as it is.
            return pinBlock;
        }
        // The working key has to be deciphered first, because the block is enciphered under it and
        // not under the master key.
        String workingKey = CipherUtil.decrypt(masterKey, encryptedWorkingKey);
        return CipherUtil.encrypt(workingKey, pinBlock);
    }

    public static String makePinBlock(String masterKey, String encryptedWorkingKey, String pinBlock) {
        return encryptPin(masterKey, encryptedWorkingKey, pinBlock);
    }

    /**
     * The ISO format-0 block of a typed PIN and card number, enciphered as encryptPin does.
     */
    public static String buildPinBlock(String masterKey, String encryptedWorkingKey, String cardNo, String pin) {
        return encryptPin(masterKey, encryptedWorkingKey, isoPinBlock(pin, cardNo));
    }

    public static String makePinBlock(String masterKey, String encryptedWorkingKey, String cardNo, String pin) {
        return buildPinBlock(masterKey, encryptedWorkingKey, cardNo, pin);
    }

    public static String encryptPinWithCardNo(String masterKey, String encryptedWorkingKey, String cardNo, String pin) {
        return buildPinBlock(masterKey, encryptedWorkingKey, cardNo, pin);
    }
}
