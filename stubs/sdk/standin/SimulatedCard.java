/*
 * Not a stand-in itself: the bank card that the card-reader stand-ins in stubs/sdk
 * (com.bbpos.wisepad.WisePadController, com.bbpos.emvswipe.EmvSwipeController,
 * com.dspread.xpos.QPOSService) present, and the plain data work they share.
 *
 * The card comes from system properties, read at each card read:
 *   reader.card.number  card number            (default 6222020200112233445)
 *   reader.card.expiry  expiry, YYMM           (default 3012)
 *   reader.card.pin     PIN typed on a reader's own keypad (default 123456)
 *   reader.card.mode    "swipe" or "chip"      (default swipe)
 *
 * Track data are handed on in plain form: a swipe gives track 2 as "PAN=YYMM" + service code +
 * discretionary data; a chip gives the track-2 equivalent in hex ("PAN" "D" "YYMM"..., padded with
 * F). The card number is the digits before the first '=' or 'D'.
 * A PIN block is ISO 9564 format 0, encrypted under the PIN key the app loaded into the reader
 * (DES or 3DES, ECB); a reader that holds no PIN key hands the block in clear.
 * The online message is a BER-TLV hex string with these tags:
 *   C0 reader serial/KSN, C2 ICC data (the field-55 items), C4 masked card number (ASCII),
 *   C8 track-2 equivalent, CA track random, 99 PIN block, CB PIN random,
 *   5F24 expiry YYMMDD, 5F34 card sequence number, then the field-55 items themselves
 *   (9F02 amount, 5F2A currency, 9A date, 9C type, 9F37 unpredictable number, 9F36 counter).
 */
package standin;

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
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SimulatedCard {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> FIELD_55 = Arrays.asList("9F02", "5F2A", "9A", "9C", "9F37", "9F36");
    /** Application transaction counter of the card, one step per chip transaction. */
    private static int counter;

    public final String number;
    public final String expiry;
    public final String pin;
    public final boolean chip;

    private SimulatedCard(String number, String expiry, String pin, boolean chip) {
        this.number = number;
        this.expiry = expiry;
        this.pin = pin;
        this.chip = chip;
    }

    /** The card that is swiped or inserted now. */
    public static SimulatedCard present() {
        return new SimulatedCard(System.getProperty("reader.card.number", "6222020200112233445"),
                System.getProperty("reader.card.expiry", "3012"),
                System.getProperty("reader.card.pin", "123456"),
                "chip".equalsIgnoreCase(System.getProperty("reader.card.mode", "swipe")));
    }

    public String serviceCode() {
        return chip ? "201" : "101";
    }

    public String track2() {
        return number + "=" + expiry + serviceCode() + "00000";
    }

    public String track2Equivalent() {
        return pad(number + "D" + expiry + serviceCode() + "00000");
    }

    public String maskedPan() {
        StringBuilder masked = new StringBuilder(number.substring(0, 6));
        for (int i = 10; i < number.length(); i++) {
            masked.append('X');
        }
        return masked.append(number.substring(number.length() - 4)).toString();
    }

    /** Expiry as YYMMDD, the last day of the month. */
    public String expiryDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4)) - 1, 1);
        return expiry + String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** What a swipe hands over, under the keys both BBPOS readers use. */
    public Hashtable<String, String> swipeData(String ksn) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        String track2 = track2();
        data.put("ksn", ksn);
        data.put("randomNumber", randomHex(8));
        data.put("maskedPAN", maskedPan());
        data.put("PAN", number);
        data.put("expiryDate", expiry);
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
     * ISO 9564 format-0 PIN block for this card, under key (8, 16 or 24 bytes), or clear without
     * one; null when the PIN is not 4 to 12 digits.
     */
    public String pinBlock(String enteredPin, byte[] key) {
        if (enteredPin == null || !enteredPin.matches("\\d{4,12}")) {
            return null;
        }
        StringBuilder field = new StringBuilder("0").append(Integer.toHexString(enteredPin.length())).append(enteredPin);
        while (field.length() < 16) {
            field.append('F');
        }
        byte[] block = bytes(field.toString());
        byte[] pan = bytes("0000" + number.substring(number.length() - 13, number.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        return hex(key == null ? block : crypt(Cipher.ENCRYPT_MODE, key, block));
    }

    public String onlineTlv(String serial, String trackRandom, String pinBlock, String pinRandom, String iccData) {
        StringBuilder tlv = new StringBuilder();
        tlv.append(tlv("C0", serial)).append(tlv("C2", iccData))
                .append(tlv("C4", hex(maskedPan().getBytes(StandardCharsets.US_ASCII))))
                .append(tlv("C8", track2Equivalent())).append(tlv("CA", trackRandom));
        if (pinBlock != null) {
            tlv.append(tlv("99", pinBlock));
        }
        if (pinRandom != null) {
            tlv.append(tlv("CB", pinRandom));
        }
        return tlv.append(tlv("5F24", expiryDate())).append(tlv("5F34", "01")).append(iccData).toString();
    }

    /**
     * The field-55 items of a chip transaction. amount is in yuan, or in fen when inFen;
     * currency is the numeric code; time is yyMMddHHmmss or yyyyMMddHHmmss (else today).
     */
    public static String iccData(String amount, boolean inFen, String currency, boolean inquiry, String time) {
        BigDecimal fen = new BigDecimal(amount);
        if (!inFen) {
            fen = fen.movePointRight(2);
        }
        String date = new SimpleDateFormat("yyMMdd").format(new Date());
        if (time != null && time.matches("\\d{12}")) {
            date = time.substring(0, 6);
        } else if (time != null && time.matches("\\d{14}")) {
            date = time.substring(2, 8);
        }
        counter = (counter + 1) & 0xFFFF;
        return tlv("9F02", String.format("%012d", fen.setScale(0, RoundingMode.HALF_UP).longValueExact()))
                + tlv("5F2A", String.format("%4s", currency).replace(' ', '0')) + tlv("9A", date)
                + tlv("9C", inquiry ? "31" : "00") + tlv("9F37", randomHex(4))
                + tlv("9F36", String.format("%04X", counter));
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
            if (FIELD_55.contains(item.getKey())) {
                icc.append(tlv(item.getKey(), item.getValue()));
            }
        }
        return icc.toString();
    }

    public static String tlv(String tag, String value) {
        value = pad(value);
        int length = value.length() / 2;
        String prefix = length < 0x80 ? "" : length < 0x100 ? "81" : "82";
        return tag + prefix + String.format(length < 0x100 ? "%02X" : "%04X", length) + value;
    }

    /** Tag (upper-case hex) to value (hex); reading stops at the first malformed item. */
    public static Map<String, String> parseTlv(String hex) {
        Map<String, String> items = new LinkedHashMap<String, String>();
        byte[] data;
        try {
            data = bytes(hex == null ? "" : hex);
        } catch (IllegalArgumentException e) {
            return items;
        }
        int i = 0;
        while (i < data.length) {
            int start = i;
            boolean more = (data[i++] & 0x1F) == 0x1F;
            while (more && i < data.length) {
                more = (data[i++] & 0x80) != 0;
            }
            String tag = hex(Arrays.copyOfRange(data, start, Math.min(i, data.length)));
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
            items.put(tag, hex(Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return items;
    }

    /** Private-class tags (first byte C0..FF) are the reader's own, the others are EMV tags. */
    public static boolean isReaderTag(String tag) {
        return Integer.parseInt(tag.substring(0, 2), 16) >= 0xC0;
    }

    /** The key in clear from hex (16, 32 or 48 digits), or null when it has another length. */
    public static byte[] key(String hex, byte[] wrappingKey) {
        if (hex == null || !hex.matches("([0-9A-Fa-f]{16}){1,3}")) {
            return null;
        }
        return wrappingKey == null ? bytes(hex) : crypt(Cipher.DECRYPT_MODE, wrappingKey, bytes(hex));
    }

    /** Whether checkValue is empty or starts the encryption of eight zero bytes under key. */
    public static boolean checks(byte[] key, String checkValue) {
        return checkValue == null || checkValue.length() == 0
                || hex(crypt(Cipher.ENCRYPT_MODE, key, new byte[8])).startsWith(checkValue.toUpperCase());
    }

    public static String randomHex(int count) {
        byte[] random = new byte[count];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    public static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private static String pad(String value) {
        return value.length() % 2 == 0 ? value : value + "F";
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] triple = key;
                if (key.length == 16) {
                    triple = Arrays.copyOf(key, 24);
                    System.arraycopy(key, 0, triple, 16, 8);
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(triple, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
