/*
 * Decides whether a card reader belongs to the user; every public method returns what matches
 * returns.
 */
package com.galriren.ry.pay.util;

/**
 * Matches the serial a card reader reports (KSN, CSN or POS id) with the serial bound to the user
 * (AppContext.getCallbackUrl, from log-in or binding). Blanks and case are ignored. The bound
 * serial may be a leading part of the reader's, since some screens bind only the first 12
 * characters of a longer CSN. A missing or empty serial on either side never matches.
 * The reader screens call this check under five names.
 */
public class KsnUtils {

    public static boolean matches(String readerSerial, String boundSerial) {
        if (readerSerial == null || boundSerial == null) {
            return false;
        }
        // Both sides are trimmed and upper-cased first, so " ab12cd34 " and "AB12" match as a
        // prefix.
        String reader = readerSerial.trim().toUpperCase();
        String bound = boundSerial.trim().toUpperCase();
        // The length test keeps an empty or blank bound serial from matching every reader, since
        // every string starts with "".
        return bound.length() > 0 && reader.startsWith(bound);
    }

    public static boolean checkKsn(String readerSerial, String boundSerial) {
        return matches(readerSerial, boundSerial);
    }

    public static boolean isKsnValid(String readerSerial, String boundSerial) {
        return matches(readerSerial, boundSerial);
    }

    public static boolean isMatchingDevice(String readerSerial, String boundSerial) {
        return matches(readerSerial, boundSerial);
    }

    public static boolean matchKsn(String readerSerial, String boundSerial) {
        return matches(readerSerial, boundSerial);
    }
}
