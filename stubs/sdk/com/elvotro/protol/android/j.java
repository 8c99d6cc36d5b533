/*
 * Stand-in for the Elvotro reader SDK's transaction message (com.elvotro.protol.android.j), the
 * app's name for TransactionCallback.
 */
package com.elvotro.protol.android;

public class j extends TransactionCallback {

    public void a(Field field) {
        fields.add(field);
    }
}
