/*
 * Stand-in for the Elvotro reader SDK's transaction field m (com.elvotro.protol.android): the
 * system trace audit number.
 */
package com.elvotro.protol.android;

public class m extends TransactionCallback.Field {

    public m() {
        super(2);
    }
}
