/*
 * Not a stand-in itself: the one card reader and card that every card-reader stand-in in
 * stubs/sdk simulates (BBPOS WisePad and EmvSwipe, Dspread QPOS, Newland, Landi, iCardPay,
 * Elvotro, Cylalix, DC), and the data work they share. It stands in for the hardware, not for an
 * SDK.
 *
 * System properties, read at each use:
 *   reader.card.number  card number (default 6222020200112233445)
 *   reader.card.expiry  expiry as YYMM (default 3012)
 *   reader.card.pin     the PIN the cardholder types on the reader's keypad (default 123456)
 *   reader.card.mode    "swipe" or "chip" (default swipe)
 *   reader.serial       the reader's serial (KSN); a stand-in may read its own property first,
 *                       and each has its own default
 *
 * Track 2 is handed in plain form: PAN, a separator ('=' on a swiped stripe, 'D' in hex), YYMM,
 * service code (101 swiped, 201 chip) and a stand-in's discretionary data; in hex it is padded
 * with F to whole bytes (or to a reader's fixed length). The card number is the digits before
 * the separator.
 * A PIN block is ISO 9564 format 0, under the PIN key the app loaded into the reader (DES or
 * 3DES, ECB), in clear where it loaded none.
 * Chip data are BER-TLV hex of EMV tags (see chipData); the BBPOS and QPOS readers' online
 * message adds their own tags (see onlineTlv).
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SimulatedReader {

    /** Field 55 of the BBPOS and QPOS readers' online message. */
    public static final String[] ONLINE_ICC_TAGS = {"9F02", "5F2A", "9A", "9C", "9F37", "9F36"};
    /** The chip data of the Newland, Landi and iCardPay readers. */
    public static final String[] TERMINAL_TAGS = {
        "9F02", "9F03", "9A", "9F21", "9C", "5F2A", "9F1A", "9F37", "9F1E", "5F34"};
    /** The chip data (field 55) of the Elvotro, Cylalix and DC readers. */
    public static final String[] FIELD_55_TAGS = {"9F02", "9F03", "5F2A", "9F1A", "9A", "9C", "9F37", "95", "5F34"};
    /** The fixed track field of the Newland, Landi and iCardPay readers, in bytes. */
    public static final int TRACK_BYTES = 24;

    /** How long a worker thread waits for a callback it posted to the main looper. */
    private static final int DELIVERY_WAIT_SECONDS = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /** Application transaction counter of the card, one step per chip transaction. */
    private static int counter;

    private SimulatedReader() {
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

    /** The reader's serial: the stand-in's own property, else reader.serial, else its default. */
    public static String serial(String property, String defaultSerial) {
        return System.getProperty(property, System.getProperty("reader.serial", defaultSerial));
    }

    /** The serial as the reader holds it: its bytes when it is written in hex, else its text. */
    public static byte[] serialBytes(String serial) {
        return serial.matches("([0-9A-Fa-f]{2})+") ? fromHex(serial) : serial.getBytes();
    }

    /** The card's sequence number (tag 5F34); the simulated card is the first issued on its PAN. */
    public static int cardSequence() {
        return 1;
    }

    public static String serviceCode() {
        return chip() ? "201" : "101";
    }

    /** Track 2 as text: PAN, separator, expiry, service code, discretionary data. */
    public static String track2(char separator, String discretionary) {
        return cardNumber() + separator + expiry() + serviceCode() + discretionary;
    }

    /** Track 2 (or the chip's track-2 equivalent) in hex, padded to at least minBytes. */
    public static String track2Hex(String discretionary, int minBytes) {
        return padded(track2('D', discretionary), minBytes * 2);
    }

    /** Hex digits padded with F to whole bytes and at least minDigits. */
    public static String padded(String digits, int minDigits) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() % 2 != 0 || padded.length() < minDigits) {
            padded.append('F');
        }
        return padded.toString();
    }

    /** The card number with all but its first six and last four digits replaced by mask. */
    public static String maskedCardNumber(char mask) {
        String pan = cardNumber();
        StringBuilder masked = new StringBuilder(pan.substring(0, Math.min(6, pan.length())));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append(mask);
        }
        return masked.append(pan.substring(Math.max(6, pan.length() - 4))).toString();
    }

    /** Expiry as YYMMDD, the last day of the month. */
    public static String expiryDate() {
        String expiry = expiry();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4)) - 1, 1);
        return expiry + String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** What a swipe hands over, under the keys both BBPOS readers use. */
    public static Hashtable<String, String> swipeData(String ksn) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        String track2 = track2('=', "00000");
        data.put("ksn", ksn);
        data.put("randomNumber", randomHex(8));
        data.put("maskedPAN", maskedCardNumber('X'));
        data.put("PAN", cardNumber());
        data.put("expiryDate", expiry());
        // The simulated card has no track 1, track 3 or cardholder name, so those keys always hold
        // empty text and their lengths are always 0.
        data.put("cardholderName", "");
        data.put("serviceCode", serviceCode());
        data.put("track1Length", "0");
        data.put("track2Length", String.valueOf(track2.length()));
        data.put("track3Length", "0");
        data.put("encTrack1", "");
        data.put("encTrack2", track2);
        data.put("encTrack3", "");
        data.put("encTracks", track2);
        return data;
    }

    /**
     * The ISO 9564 format-0 PIN block (hex) of pin over the account number, under key (8, 16 or
     * 24 bytes), or clear without one; null when the PIN is not 4 to 12 digits.
     */
    public static String pinBlock(String pin, String account, byte[] key) {
        if (pin == null || !pin.matches("\\d{4,12}")) {
            return null;
        }
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = account.replaceAll("[^0-9]", "");
        StringBuilder panField = new StringBuilder(
                digits.substring(Math.max(0, digits.length() - 13), Math.max(0, digits.length() - 1)));
        while (panField.length() < 16) {
            panField.insert(0, '0');
        }
        byte[] block = fromHex(pinField.toString());
        byte[] pan = fromHex(panField.toString());
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        return toHex(key == null ? block : des(true, block, key));
    }

    /** DES (8-byte key) or triple DES (16- or 24-byte key) in ECB mode, without padding. */
    public static byte[] des(boolean encrypt, byte[] data, byte[] key) {
        try {
            Cipher cipher;
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] key24 = Arrays.copyOf(key, 24);
                System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A key given in hex (16, 32 or 48 digits), decrypted under wrappingKey where there is one;
     * null when it has another length.
     */
    public static byte[] key(String hex, byte[] wrappingKey) {
        if (hex == null || !hex.matches("([0-9A-Fa-f]{16}){1,3}")) {
            return null;
        }
        return wrappingKey == null ? fromHex(hex) : des(false, fromHex(hex), wrappingKey);
    }

    /** Whether checkValue is empty or starts the encryption of eight zero bytes under key. */
    public static boolean checks(byte[] key, String checkValue) {
        return checkValue == null || checkValue.length() == 0
                || toHex(des(true, new byte[8], key)).startsWith(checkValue.toUpperCase());
    }

    /**
     * The data elements of one chip transaction by EMV tag (hex), in the order of tags: 9F02
     * amount (fen, 12 digits; none gives 0), 9F03 other amount 0, 5F2A currency and 9F1A country
     * 156, 9A date and 9F21 time now, 9C type 00, 9F37 unpredictable number, 95 TVR all clear,
     * 9F1E the last eight characters of serial, 9F36 the card's transaction counter, 5F34 card
     * sequence number. A stand-in puts the values it was given over these.
     */
    public static Map<String, String> chipData(String amountFen, String serial, String[] tags) {
        Date now = new Date();
        Map<String, String> data = new LinkedHashMap<String, String>();
        for (String tag : tags) {
            String value;
            if ("9F02".equals(tag)) {
                value = String.format("%12s", amountFen == null ? "" : amountFen.replaceAll("[^0-9]", ""))
                        .replace(' ', '0');
            } else if ("9F03".equals(tag)) {
                value = "000000000000";
            } else if ("5F2A".equals(tag) || "9F1A".equals(tag)) {
                value = "0156";
            } else if ("9A".equals(tag)) {
                value = new SimpleDateFormat("yyMMdd").format(now);
            } else if ("9F21".equals(tag)) {
                value = new SimpleDateFormat("HHmmss").format(now);
            } else if ("9C".equals(tag)) {
                value = "00";
            } else if ("9F37".equals(tag)) {
                value = randomHex(4);
            } else if ("95".equals(tag)) {
                value = "0000000000";
            } else if ("9F1E".equals(tag)) {
                value = toHex(serial.substring(Math.max(0, serial.length() - 8)).getBytes());
            } else if ("9F36".equals(tag)) {
                counter = (counter + 1) & 0xFFFF;
                value = String.format("%04X", counter);
            } else {
                value = String.format("%02X", cardSequence());
            }
            data.put(tag, value);
        }
        return data;
    }

    /**
     * The field-55 items of a BBPOS or QPOS chip transaction. amount is in yuan, or in fen when
     * inFen; currency is the numeric code; time is yyMMddHHmmss or yyyyMMddHHmmss (else today).
     */
    public static String iccData(String amount, boolean inFen, String currency, boolean inquiry, String time) {
        BigDecimal fen = new BigDecimal(amount);
        if (!inFen) {
            fen = fen.movePointRight(2);
        }
        Map<String, String> data = chipData(String.valueOf(fen.setScale(0, RoundingMode.HALF_UP).longValueExact()),
                null, ONLINE_ICC_TAGS);
        data.put("5F2A", String.format("%4s", currency).replace(' ', '0'));
        if (time != null && time.matches("\\d{12}")) {
            data.put("9A", time.substring(0, 6));
        } else if (time != null && time.matches("\\d{14}")) {
            data.put("9A", time.substring(2, 8));
        }
        data.put("9C", inquiry ? "31" : "00");
        return tlv(data);
    }

    /**
     * The BBPOS and QPOS readers' online message: C0 reader serial/KSN, C2 ICC data, C4 masked
     * card number (ASCII), C8 track-2 equivalent, CA track random, 99 PIN block, CB PIN random,
     * 5F24 expiry YYMMDD, 5F34 card sequence number, then the field-55 items themselves.
     */
    public static String onlineTlv(String serial, String trackRandom, String pinBlock, String pinRandom,
            String iccData) {
        StringBuilder tlv = new StringBuilder();
        tlv.append(tlv("C0", serial)).append(tlv("C2", iccData))
                .append(tlv("C4", toHex(maskedCardNumber('X').getBytes(StandardCharsets.US_ASCII))))
                .append(tlv("C8", track2Hex("00000", 0))).append(tlv("CA", trackRandom));
        if (pinBlock != null) {
            tlv.append(tlv("99", pinBlock));
        }
        if (pinRandom != null) {
            tlv.append(tlv("CB", pinRandom));
        }
        return tlv.append(tlv("5F24", expiryDate())).append(tlv("5F34", String.format("%02X", cardSequence())))
                .append(iccData).toString();
    }

    /** Batch data after the host's answer: the ICC data and the host's 8A, or Z3 when it sent none. */
    public static String batchData(String iccData, String hostTlv) {
        String responseCode = parseTlv(hostTlv).get("8A");
        return iccData + tlv("8A", responseCode == null ? "5A33" : responseCode);
    }

    /** Whether the host approved: its 8A is "00". */
    public static boolean approved(String hostTlv) {
        return "3030".equals(parseTlv(hostTlv).get("8A"));
    }

    /** The field-55 items of an online message or batch data, in their order there. */
    public static String iccDataOf(String tlv) {
        StringBuilder icc = new StringBuilder();
        for (Map.Entry<String, String> item : parseTlv(tlv).entrySet()) {
            if (Arrays.asList(ONLINE_ICC_TAGS).contains(item.getKey())) {
                icc.append(tlv(item.getKey(), item.getValue()));
            }
        }
        return icc.toString();
    }

    /** One BER-TLV item in hex; the value is padded with F to whole bytes. */
    public static String tlv(String tag, String value) {
        value = padded(value, 0);
        int length = value.length() / 2;
        String prefix = length < 0x80 ? "" : length < 0x100 ? "81" : "82";
        return tag + prefix + String.format(length < 0x100 ? "%02X" : "%04X", length) + value;
    }

    /** Tags and hex values as one TLV hex string, in the map's order. */
    public static String tlv(Map<String, String> items) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, String> item : items.entrySet()) {
            tlv.append(tlv(item.getKey(), item.getValue()));
        }
        return tlv.toString();
    }

    /** Tag (upper-case hex) to value (hex); reading stops at the first malformed item. */
    public static Map<String, String> parseTlv(String hex) {
        Map<String, String> items = new LinkedHashMap<String, String>();
        if (hex == null || hex.length() % 2 != 0) {
            return items;
        }
        byte[] data;
        try {
            data = fromHex(hex);
        } catch (NumberFormatException e) {
            return items;
        }
        int i = 0;
        while (i < data.length) {
            int start = i;
            boolean more = (data[i++] & 0x1F) == 0x1F;
            while (more && i < data.length) {
                more = (data[i++] & 0x80) != 0;
            }
            String tag = toHex(Arrays.copyOfRange(data, start, Math.min(i, data.length)));
            if (i >= data.length) {
                break;
            }
            int length = data[i++] & 0xFF;
            if (length >= 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int n = 0; n < count && i < data.length; n++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                break;
            }
            items.put(tag, toHex(Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return items;
    }

    /** Private-class tags (first byte C0..FF) are the reader's own, the others are EMV tags. */
    public static boolean isReaderTag(String tag) {
        return Integer.parseInt(tag.substring(0, 2), 16) >= 0xC0;
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String randomHex(int length) {
        return toHex(random(length));
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

    /** Upper-case hex of length bytes from offset. */
    public static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            hex.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return hex.toString();
    }

    /** Hex text to bytes; an odd last digit is dropped. */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Runs a callback on the main looper. Called from a worker thread (a blocking reader call),
     * it waits until the callback has run, so the app sees the callbacks before the call
     * returns; called on the main thread, it only posts.
     */
    public static void deliver(final Runnable callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            main.post(callback);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(DELIVERY_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
