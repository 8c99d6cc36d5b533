/*
 * Describes one part by its MIME type bytes, optional charset and name, and where its data lives;
 * nothing is read until MmsEncoder encodes the message.
 */
package com.landicorp.com.pdu;

import android.net.Uri;

/**
 * One attachment of a message; its data is read from the content location when encoded.
 */
public class MmsPart {
    /**
     * 0 means no charset parameter is written.
     */
    int charset;
    byte[] name;
    byte[] contentType;
    Uri contentLocation;

    /**
     * MIBenum of the part's text, e.g. 0x6a for UTF-8.
     */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public void setContentType(byte[] contentType) {
        this.contentType = contentType;
    }

    /**
     * A file path, file: URI or content: URI of the data.
     */
    public void setContentLocation(Uri contentLocation) {
        this.contentLocation = contentLocation;
    }
}
