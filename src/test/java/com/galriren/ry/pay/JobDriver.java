/*
 * Shared setup for several test classes: a user logged in with fixed account fields, and
 * successful orders written straight into the gateway's ledger. Every read or write of gateway
 * state holds the shared state's monitor, because the gateway serves the app's requests from its
 * own thread.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.state;

import java.math.BigDecimal;
import java.util.Map;

import gateway.Ledger;
import gateway.State;

/** Helpers of the record, wealth, loan, activity and help tests: their logged-in user, seeded orders. */
final class JobDriver {

    private JobDriver() {
    }

    /** A user logged in through the login screen, with the pay password, verified and with a bound reader. */
    static State.User loggedIn() throws Exception {
        // The trailing arguments are field, value pairs set on the user; they give the verified
        // status and the bound reader that the record, loan and help screens expect.
        return AccountDriver.loggedIn(PAY_PASSWORD, null, "USR_STATUS", "2", "BANK_FLAG", "1", "TERMTYPE", "L04",
                "TERMNAME", "蓝牙刷卡器");
    }

    /** A successful order of the user, with extra fields given as field, value, field, value, ... */
    static Map<String, String> order(State.User user, String pageFlags, String name, String amount, String... fields)
            throws Exception {
        // Orders are created and changed under the state's monitor, so the gateway never sees one
        // half-filled.
        synchronized (state()) {
            Map<String, String> order = Ledger.order(state(), user, pageFlags, name, new BigDecimal(amount));
            // Pairs are applied in order and overwrite the ledger's own values for the same field;
            // a trailing field with no value is ignored, e.g. with three strings i=2 fails 2+1<3
            // and fields[2] is dropped.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                order.put(fields[i], fields[i + 1]);
            }
            return order;
        }
    }

    /**
     * Reads a user field under the same monitor, so values written by a request in progress are
     * not read halfway.
     */
    static String field(State.User user, String field) throws Exception {
        synchronized (state()) {
            return user.get(field);
        }
    }
}
