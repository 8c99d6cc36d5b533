/*
 * Stands in for the exception of the outside XML library that its reader (ak.w) throws when a
 * document can't be read; it carries dom4j's DocumentException as its cause.
 */
package com.landicorp.com.af;

public class g extends Exception {

    public g(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
