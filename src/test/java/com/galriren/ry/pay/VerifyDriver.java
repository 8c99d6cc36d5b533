/*
 * Builds the fixtures and UI steps that the verification and bank-card tests share. The user
 * builders hand AccountDriver's loggedIn the status fields as name and value pairs. settlementCard
 * and sentMaterial then add fields to the maps that card() and state().newRecord return. choose
 * and fillCard drive a running activity through Robolectric's shadow dialogs, and they wait for
 * idle around each tap.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.card;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.loggedIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitUntilIdle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import gateway.State;

/** Drives the verification and bank-card screens: users in a given review state, material sent, list pickers. */
final class VerifyDriver {

    /** The test bank's card of 张三 (工商银行, reserved phone 13800000001). */
    static final String CARD = "6222020200112233445";

    /**
     * The private constructor keeps this a holder of static helpers that is never instantiated.
     */
    private VerifyDriver() {
    }

    /** A logged-in user (张三) with this real-name status, the four-factor check done. */
    static State.User user(String status) throws Exception {
        // The trailing arguments alternate field names and values. Only USR_STATUS changes between
        // callers; the other fields stay at the values shown.
        return loggedIn(newUser("abc123"), null, null, "USR_STATUS", status, "FOUR_FACTOR_STATUS", "1", "MER_STATUS", "0");
    }

    /** A logged-in, verified user with the pay password and this settlement card of 工商银行. */
    static State.User verifiedUser(String cardNo) throws Exception {
        // Unlike user, this starts from PAY_PASSWORD rather than from a new user. It sets
        // USR_STATUS to "2" and BANK_FLAG to "1", then attaches the card with bank code "102".
        State.User user = loggedIn(PAY_PASSWORD, null, "USR_STATUS", "2", "FOUR_FACTOR_STATUS", "1", "MER_STATUS", "0",
                "BANK_FLAG", "1");
        settlementCard(user, cardNo, "102", "工商银行");
        return user;
    }

    /** The user's settlement card, at a branch in 北京. */
    static void settlementCard(State.User user, String cardNo, String bankCode, String bankName) throws Exception {
        Map<String, String> card = card(user, cardNo, bankCode, bankName, "1");
        // The opening number is built from the phone: a user whose phone is P gets "B" followed by
        // P.
        card.put("BAKOPENNUM", "B" + user.phone);
        // Each pair is a field name and its value, copied into the card record. The region IDs and
        // the region names go in as separate fields.
        for (String[] field : new String[][] {{"PROVINCEID", "110000"}, {"PROVINCE", "北京市"}, {"CITYID", "110100"},
            {"CITY", "北京市"}, {"BRANCHNAME", "西单支行"}}) {
            card.put(field[0], field[1]);
        }
    }

    /** The real-name material a user sent before: six photos and this card. */
    static void sentMaterial(State.User user, String cardNo, String bankCode) throws Exception {
        // This is a fresh realname record tied to the user. Every photo field gets the same short
        // text, not image data.
        Map<String, String> material = state().newRecord("realname", user);
        for (String photo : new String[] {"CERT_FRONT", "CERT_BACK", "PER_CERT", "BANK_FRONT", "BANK_BACK", "PER_BANK"}) {
            material.put(photo, "320x240 1829 bytes");
        }
        material.put("BANKCARDNO", cardNo);
        material.put("BANKCODE", bankCode);
        // Here PROVINCE and CITY hold the numeric IDs. settlementCard instead keeps the IDs under
        // PROVINCEID and CITYID, and the names under PROVINCE and CITY.
        material.put("PROVINCE", "110000");
        material.put("CITY", "110100");
        material.put("BRANCHNAME", "西单支行");
    }

    /** Taps the button that opens a list (loading it first where the screen does) and picks the item. */
    static void choose(Activity activity, int buttonId, final String item) {
        // Waiting first lets earlier loading finish, so the latest dialog found below belongs to
        // this tap.
        waitUntilIdle();
        click(activity, buttonId);
        // This is a one-element holder, because the anonymous Callable cannot assign a local
        // variable; it passes back the dialog it found.
        final AlertDialog[] list = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is also an AlertDialog, so without this check a loading spinner
                // would count. The item check also keeps polling until the list holds the wanted
                // entry.
                return list[0] != null && list[0].isShowing() && !(list[0] instanceof ProgressDialog)
                        && shadowOf(list[0]).getItems() != null
                        && Arrays.asList(shadowOf(list[0]).getItems()).contains(item);
            }
        });
        // The entry is tapped by its position among the shown items; if the item appears twice,
        // indexOf picks the first one.
        shadowOf(list[0]).clickOnItem(Arrays.asList(shadowOf(list[0]).getItems()).indexOf(item));
        // This lets the pick's follow-up work run before the caller's next step.
        waitUntilIdle();
    }

    /** Bank, province (its first city follows), branch and the card number twice on a card form. */
    static void fillCard(Activity form, String bank, String province, String cardNo, String cardNoAgain) {
        // Each choose waits for idle before tapping, so the bank and province lists settle before
        // the branch and the card numbers are typed. cardNoAgain is a separate argument so that a
        // test can type a mismatch.
        choose(form, R.id.btn_bank_info_write_bank_name, bank);
        choose(form, R.id.btn_bank_info_write_bank_province, province);
        type(form, R.id.et_bank_info_write_bank_branch, "西单支行");
        type(form, R.id.et_bank_info_write_bank_num, cardNo);
        type(form, R.id.et_bank_info_write_bank_num_again, cardNoAgain);
    }
}
