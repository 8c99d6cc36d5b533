/*
 * Builds the whole m-send-req PDU in memory. encode writes the fixed headers (message type, a
 * time-based transaction id, version 1.2, From, an optional To and the multipart/mixed type), then
 * writeBody appends each part with data loaded by readData. The static writers are the WSP
 * primitives (text, integer, value length, uintvar) that headers and parts combine; each part's
 * data is held in memory in full.
 */
package com.landicorp.com.pdu;

import android.content.Context;
import android.net.Uri;

import com.landicorp.com.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes a send request (m-send-req) in the MMS binary form (OMA MMS encapsulation, WSP
 * encoding): the headers, then a multipart/mixed body whose parts are read from their content
 * locations.
 */
public class MmsEncoder {
    private static final String TAG = "landi_tag_mms";
    private static final int MESSAGE_TYPE = 0x8C;
    private static final int M_SEND_REQ = 0x80;
    private static final int TRANSACTION_ID = 0x98;
    private static final int MMS_VERSION = 0x8D;
    private static final int VERSION_1_2 = 0x92;
    private static final int FROM = 0x89;
    private static final int ADDRESS_PRESENT = 0x80;
    private static final int INSERT_ADDRESS = 0x81;
    private static final int TO = 0x97;
    private static final int CONTENT_TYPE = 0x84;
    private static final int MULTIPART_MIXED = 0xA3;
    private static final int PARAM_CHARSET = 0x81;
    private static final int PARAM_NAME = 0x85;
    private static final int CONTENT_LOCATION = 0x8E;

    private Context context;
    private MmsHeaders headers;

    public MmsEncoder(Context context, MmsHeaders headers) {
        this.context = context;
        this.headers = headers;
    }

    /**
     * Returns null when a part's data can't be read.
     */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(M_SEND_REQ);
        out.write(TRANSACTION_ID);
        // The id is "T" plus the time in hex: 255 ms would give "Tff"; two encodes in the same
        // millisecond get the same id.
        writeText(out, ("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
        out.write(MMS_VERSION);
        out.write(VERSION_1_2);
        out.write(FROM);
        if (headers.from == null) {
            // Without a sender the From value is a length of 1 followed by the Insert-address
            // token.
            out.write(1);
            out.write(INSERT_ADDRESS);
        } else {
            // Built apart because its length must precede it: for "12345/TYPE=PLMN" that is the
            // token, 15 characters and the ending zero, 17 bytes, written as short length 0x11.
            ByteArrayOutputStream from = new ByteArrayOutputStream();
            from.write(ADDRESS_PRESENT);
            writeText(from, headers.from.encoded().getBytes());
            writeValueLength(out, from.size());
            out.write(from.toByteArray(), 0, from.size());
        }
        if (headers.to != null) {
            out.write(TO);
            writeText(out, headers.to.encoded().getBytes());
        }
        out.write(CONTENT_TYPE);
        out.write(MULTIPART_MIXED);
        // Only IOException from reading part data is caught; the partly written output is then
        // dropped.
        try {
            writeBody(out);
        } catch (IOException e) {
            Logger.error(TAG, "encode: " + e);
            return null;
        }
        return out.toByteArray();
    }

    private void writeBody(ByteArrayOutputStream out) throws IOException {
        // A missing connection gives a body whose part count is 0.
        int count = headers.connection == null ? 0 : headers.connection.parts.size();
        writeUintvar(out, count);
        for (int n = 0; n < count; n++) {
            MmsPart part = headers.connection.parts.get(n);
            byte[] data = readData(part.contentLocation);
            // The Content-type value is built in its own buffer so its length can be written ahead
            // of it.
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            writeText(type, part.contentType);
            // Charset 0 and a null name leave their parameters out.
            if (part.charset != 0) {
                type.write(PARAM_CHARSET);
                writeInteger(type, part.charset);
            }
            if (part.name != null) {
                type.write(PARAM_NAME);
                writeText(type, part.name);
            }
            ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();
            writeValueLength(partHeaders, type.size());
            partHeaders.write(type.toByteArray());
            partHeaders.write(CONTENT_LOCATION);
            writeText(partHeaders, part.contentLocation.getLastPathSegment().getBytes());
            // Each entry is headers length, data length, headers, data, both lengths as uintvars.
            writeUintvar(out, partHeaders.size());
            writeUintvar(out, data.length);
            out.write(partHeaders.toByteArray());
            out.write(data);
        }
    }

    private byte[] readData(Uri location) throws IOException {
        InputStream in;
        // No scheme or file: is opened as a path on disk; any other scheme goes through the
        // content resolver.
        if (location.getScheme() == null || "file".equals(location.getScheme())) {
            in = new FileInputStream(location.getPath());
        } else {
            in = context.getContentResolver().openInputStream(location);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            data.write(buffer, 0, read);
        }
        in.close();
        return data.toByteArray();
    }

    /**
     * Text-string: a leading byte of 0x80 or more gets the quote 0x7F; ends with 0x00.
     */
    static void writeText(ByteArrayOutputStream out, byte[] text) {
        // Example: bytes "ab" become 61 62 00; a text starting with 0x90 becomes 7F 90 ... 00.
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    /**
     * Short-integer (0x80 | value) below 128, else Long-integer (length, then big-endian bytes).
     */
    static void writeInteger(ByteArrayOutputStream out, int value) {
        if (value < 0x80) {
            out.write(0x80 | value);
            return;
        }
        // Fewest big-endian bytes: 1000 is written 02 03 E8, while 106 (0x6a) becomes the single
        // byte 0xEA above.
        int length = value > 0xFFFFFF ? 4 : value > 0xFFFF ? 3 : value > 0xFF ? 2 : 1;
        out.write(length);
        for (int shift = (length - 1) * 8; shift >= 0; shift -= 8) {
            out.write((value >> shift) & 0xFF);
        }
    }

    /**
     * Short-length below 31, else Length-quote 0x1F and a uintvar.
     */
    static void writeValueLength(ByteArrayOutputStream out, int length) {
        // 30 is written 1E; 31 is written 1F 1F, the quote followed by uintvar 31.
        if (length < 31) {
            out.write(length);
        } else {
            out.write(0x1F);
            writeUintvar(out, length);
        }
    }

    /**
     * Seven bits a byte, most significant first; every byte but the last has its top bit set.
     */
    static void writeUintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        // Skips leading all-zero groups; 0 leaves shift at 0 and writes one byte 00. For 200 the
        // shift stops at 7, giving 81 then 48.
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }
}
