/*
 * Stand-in for the Elvotro reader SDK's transaction field k (com.elvotro.protol.android): the
 * terminal code.
 */
package com.elvotro.protol.android;

public class k extends TransactionCallback.Field {

    public k() {
        super(3);
    }
}
