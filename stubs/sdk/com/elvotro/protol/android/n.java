/*
 * Stand-in for the Elvotro reader SDK's transaction field n (com.elvotro.protol.android): the
 * control information.
 */
package com.elvotro.protol.android;

public class n extends TransactionCallback.Field {

    public n() {
        super(5);
    }
}
