/*
 * The card reader that the reader stand-ins (Elvotro, Cylalix, DC) simulate: one card given by
 * system properties, the reader's serial, plain track data, ISO 9564 format-0 PIN blocks, and
 * callback delivery on the main looper. It stands in for the hardware, not for any SDK.
 *
 * Properties (shared with the other reader stand-ins):
 *   reader.card.number  card number (PAN), default 6222020200112233445
 *   reader.card.expiry  expiry as YYMM, default 3012
 *   reader.card.pin     the PIN the card holder types on the reader, default 123456
 *   reader.card.mode    swipe | chip, default swipe
 *   reader.serial       the reader's serial (KSN), default 8800000001
 *
 * Track 2 is handed in plain form: the hex text PAN, 'D', YYMM, service code (101 swiped, 201
 * chip), padded with 'F' to whole bytes, e.g. 6222020200112233445D3012101F.
 */
package simreader;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SimulatedReader {

    /** How long a worker thread waits for a callback it posted to the main looper. */
    private static final int DELIVERY_WAIT_SECONDS = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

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

    public static String serial() {
        return System.getProperty("reader.serial", "8800000001");
    }

    /** The serial as the reader holds it: its bytes when it is written in hex, else its text. */
    public static byte[] serialBytes() {
        String serial = serial();
        if (serial.length() % 2 == 0 && serial.matches("[0-9A-Fa-f]*")) {
            return fromHex(serial);
        }
        return serial.getBytes();
    }

    /** Card sequence number of the chip (EMV tag 5F34); a swiped card has none. */
    public static String cardSequence() {
        return chip() ? "01" : null;
    }

    /** Track 2 as plain hex text, see the header. */
    public static String track2() {
        String track = cardNumber() + "D" + expiry() + (chip() ? "201" : "101");
        return track.length() % 2 == 0 ? track : track + "F";
    }

    /** The card number padded with 'F' to whole bytes, as readers hand it in BCD. */
    public static String paddedCardNumber() {
        String pan = cardNumber();
        return pan.length() % 2 == 0 ? pan : pan + "F";
    }

    public static String maskedCardNumber() {
        String pan = cardNumber();
        StringBuilder masked = new StringBuilder(pan.substring(0, Math.min(6, pan.length())));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(Math.max(6, pan.length() - 4))).toString();
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The ISO 9564 format-0 PIN block of the given PIN and the card number, encrypted with the
     * PIN key the app loaded into the reader (8 bytes: DES, 16 or 24 bytes: triple DES), or in
     * clear when no key was loaded.
     */
    public static byte[] pinBlock(String pin, byte[] pinKey) {
        String pinField = "0" + Integer.toHexString(pin.length()).toUpperCase() + pin;
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String pan = cardNumber();
        String account = pan.substring(Math.max(0, pan.length() - 13), pan.length() - 1);
        while (account.length() < 12) {
            account = "0" + account;
        }
        byte[] block = fromHex(pinField);
        byte[] panField = fromHex("0000" + account);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        return pinKey == null ? block : des(true, block, pinKey);
    }

    /** DES (8-byte key) or triple DES (16- or 24-byte key) in ECB mode, without padding. */
    public static byte[] des(boolean encrypt, byte[] data, byte[] key) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "DES"));
            } else {
                byte[] key24 = new byte[24];
                System.arraycopy(key, 0, key24, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key24, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("DES failed", e);
        }
    }

    /** A key given in hex: its bytes when it is 8, 16 or 24 bytes long, else null. */
    public static byte[] key(String hex) {
        if (hex == null || !hex.matches("([0-9A-Fa-f]{16}){1,3}")) {
            return null;
        }
        return fromHex(hex);
    }

    /**
     * The chip's transaction data (IC field 55) as EMV tag to hex value: amount, currency and
     * country, date, type, unpredictable number, TVR, card sequence. No cryptogram is made.
     */
    public static Map<String, String> chipTags(String amountFen) {
        String amount = amountFen == null ? "" : amountFen.replaceAll("[^0-9]", "");
        while (amount.length() < 12) {
            amount = "0" + amount;
        }
        Map<String, String> tags = new LinkedHashMap<String, String>();
        tags.put("9F02", amount);
        tags.put("9F03", "000000000000");
        tags.put("5F2A", "0156");
        tags.put("9F1A", "0156");
        tags.put("9A", new SimpleDateFormat("yyMMdd").format(new Date()));
        tags.put("9C", "00");
        tags.put("9F37", toHex(random(4)));
        tags.put("95", "0000000000");
        tags.put("5F34", cardSequence());
        return tags;
    }

    /** Tags and hex values as one TLV hex string (one-byte lengths). */
    public static String tlv(Map<String, String> tags) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String value = tag.getValue() == null ? "" : tag.getValue();
            data.append(tag.getKey()).append(toHex(new byte[] {(byte) (value.length() / 2)}))
                    .append(value);
        }
        return data.toString();
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, 0, bytes.length);
    }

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
