/*
 * Stand-in for the Cylalix reader SDK's TlvParser (com.cylalix.mpos.api.util): reads the fields
 * of a reader reply, each a one-byte tag, a one-byte length and the value, for the tags it is
 * made with; it stops at the first other tag.
 */
package com.cylalix.mpos.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvParser {

    private final byte[] tags;

    public TlvParser(byte[] tags) {
        this.tags = tags;
    }

    public TlvField[] parse(byte[] data) {
        List<TlvField> fields = new ArrayList<TlvField>();
        int offset = 0;
        while (offset + 2 <= data.length && known(data[offset])) {
            int length = data[offset + 1] & 0xFF;
            if (offset + 2 + length > data.length) {
                break;
            }
            fields.add(new TlvField(Arrays.copyOfRange(data, offset + 2, offset + 2 + length)));
            offset += 2 + length;
        }
        return fields.toArray(new TlvField[fields.size()]);
    }

    private boolean known(byte tag) {
        for (byte known : tags) {
            if (known == tag) {
                return true;
            }
        }
        return false;
    }
}
