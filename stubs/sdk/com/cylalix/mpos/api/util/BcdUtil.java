/*
 * Stand-in for the Cylalix reader SDK's BcdUtil (com.cylalix.mpos.api.util).
 */
package com.cylalix.mpos.api.util;

import standin.SimulatedReader;

public class BcdUtil {

    /** Decimal digits packed two to a byte, e.g. "000000001250" gives 00 00 00 00 12 50. */
    public static byte[] convert(String digits) {
        return SimulatedReader.fromHex(digits.length() % 2 == 0 ? digits : "0" + digits);
    }
}
