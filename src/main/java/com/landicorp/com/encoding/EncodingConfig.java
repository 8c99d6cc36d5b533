/*
 * Holds a charset name that stays UTF-8, since nothing sets it.
 */
package com.landicorp.com.encoding;

/**
 * The character set the library uses for FTP file names and commands.
 */
public class EncodingConfig {

    private String charset = "UTF-8";

    public String getCharset() {
        return charset;
    }
}
