/*
 * Shared part of the card-reader stand-ins (Newland, Landi, iCardPay): the one simulated reader
 * and the card presented to it. It stands in for the reader hardware, not for an SDK.
 *
 * System properties (read at each use):
 *   reader.serial       the reader's serial number (default 0123456789ABCDEF)
 *   reader.card.number  card number (default 6222020200112233445)
 *   reader.card.expiry  expiry as YYMM (default 3012)
 *   reader.card.pin     the PIN the cardholder types on the reader (default 123456)
 *   reader.card.mode    swipe or chip (default swipe)
 *
 * Track 2 is handed in plain: the hex of PAN, 'D', expiry and service code 101, padded with F
 * to 24 bytes, e.g. 6222020200112233445D3012101FFFF...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SimulatedReader {

    public static final int TRACK_BYTES = 24;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SimulatedReader() {
    }

    public static String serial() {
        return System.getProperty("reader.serial", "0123456789ABCDEF");
    }

    public static String cardNumber() {
        return System.getProperty("reader.card.number", "6222020200112233445");
    }

    public static String expiry() {
        return System.getProperty("reader.card.expiry", "3012");
    }

    public static String pin() {
        return System.getProperty("reader.card.pin", "123456");
    }

    public static boolean chip() {
        return "chip".equalsIgnoreCase(System.getProperty("reader.card.mode", "swipe"));
    }

    /** The card's sequence number (tag 5F34); the simulated card is the first issued on its PAN. */
    public static int cardSequence() {
        return 1;
    }

    /** Track 2 in plain hex, 24 bytes. */
    public static String track2Hex() {
        StringBuilder track = new StringBuilder(cardNumber()).append('D').append(expiry()).append("101");
        while (track.length() < TRACK_BYTES * 2) {
            track.append('F');
        }
        return track.substring(0, TRACK_BYTES * 2);
    }

    public static byte[] track2() {
        return unhex(track2Hex());
    }

    /** The reader's key serial number: the serial's bytes when it is hex, else its characters. */
    public static byte[] ksn() {
        String serial = serial();
        return serial.matches("([0-9A-Fa-f]{2})+") ? unhex(serial) : serial.getBytes();
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The clear ISO 9564 format 0 PIN block of the card's PIN over the given account number. The
     * app loads no PIN key into these readers, so the block leaves the reader unencrypted.
     */
    public static byte[] pinBlock(String account) {
        String pin = pin();
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = account.replaceAll("[^0-9]", "");
        String panPart = digits.length() > 12 ? digits.substring(digits.length() - 13, digits.length() - 1) : digits;
        StringBuilder panField = new StringBuilder(panPart);
        while (panField.length() < 16) {
            panField.insert(0, '0');
        }
        byte[] block = unhex(pinField.toString());
        byte[] pan = unhex(panField.toString());
        for (int i = 0; i < block.length; i++) {
            block[i] ^= pan[i];
        }
        return block;
    }

    /**
     * The terminal and card data elements of one chip transaction, by EMV tag: amount in fen
     * (null when the reader is not told one), date and time now, currency and country 156, an
     * unpredictable number, the reader's serial and the card sequence number.
     */
    public static Map<Integer, byte[]> emvData(Long amountFen) {
        Date now = new Date();
        String serial = serial();
        Map<Integer, byte[]> data = new LinkedHashMap<Integer, byte[]>();
        if (amountFen != null) {
            data.put(0x9F02, unhex(String.format("%012d", amountFen)));
            data.put(0x9F03, unhex("000000000000"));
        }
        data.put(0x9A, unhex(new SimpleDateFormat("yyMMdd").format(now)));
        data.put(0x9F21, unhex(new SimpleDateFormat("HHmmss").format(now)));
        data.put(0x9C, new byte[]{0x00});
        data.put(0x5F2A, unhex("0156"));
        data.put(0x9F1A, unhex("0156"));
        data.put(0x9F37, random(4));
        data.put(0x9F1E, serial.substring(Math.max(0, serial.length() - 8)).getBytes());
        data.put(0x5F34, new byte[]{(byte) cardSequence()});
        return data;
    }

    /** BER-TLV encoding of one element (tags of one or two bytes, lengths up to 255). */
    public static byte[] tlv(int tag, byte[] value) {
        int tagLength = tag > 0xFF ? 2 : 1;
        int lengthLength = value.length > 0x7F ? 2 : 1;
        byte[] out = new byte[tagLength + lengthLength + value.length];
        int at = 0;
        if (tagLength == 2) {
            out[at++] = (byte) (tag >> 8);
        }
        out[at++] = (byte) tag;
        if (lengthLength == 2) {
            out[at++] = (byte) 0x81;
        }
        out[at++] = (byte) value.length;
        System.arraycopy(value, 0, out, at, value.length);
        return out;
    }

    public static byte[] tlv(Map<Integer, byte[]> elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> element : elements.entrySet()) {
            byte[] encoded = tlv(element.getKey(), element.getValue());
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
