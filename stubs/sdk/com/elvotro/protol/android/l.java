/*
 * Stand-in for the Elvotro reader SDK's transaction field l (com.elvotro.protol.android): the
 * message reference number.
 */
package com.elvotro.protol.android;

public class l extends TransactionCallback.Field {

    public l() {
        super(4);
    }
}
