/*
 * Stand-in for the Elvotro reader SDK's transaction field i (com.elvotro.protol.android): the
 * receiving institution code.
 */
package com.elvotro.protol.android;

public class i extends TransactionCallback.Field {

    public i() {
        super(1);
    }
}
