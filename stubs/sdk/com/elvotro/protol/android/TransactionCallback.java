/*
 * Stand-in for the Elvotro reader SDK's TransactionCallback (com.elvotro.protol.android): the
 * message fields a card transaction carries to the reader. The app builds it as j from the
 * fields i, k, l, m and n.
 */
package com.elvotro.protol.android;

import java.util.ArrayList;
import java.util.List;

public class TransactionCallback {

    final List<Field> fields = new ArrayList<Field>();

    /** One message field: its tag and text. */
    public static class Field {
        final int tag;
        String value = "";

        Field(int tag) {
            this.tag = tag;
        }

        public void a(String value) {
            this.value = value;
        }
    }
}
