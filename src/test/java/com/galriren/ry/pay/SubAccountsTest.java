/*
 * Tests the wealth screen's moves between the frozen (swipe), available and clearing balances, and
 * the withdrawal quote and rate list. loggedIn here builds a user with a settlement card and given
 * balances; other test classes reuse it. assertBalances reads the three ledger values back after
 * each move. Each step reopens MyWealthInfo so that the amount it shows reflects the previous
 * move.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.card;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.row;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Ledger;
import gateway.State;

/** The sub-account screens: moves between the swipe, available and clearing accounts; the withdrawal quote. */
@RunWith(RobolectricTestRunner.class)
public class SubAccountsTest {

    @Test
    public void swipeMoneyMovesToAvailableThenToClearingAndBack() throws Exception {
        // Starts with 0 available, 300.00 frozen and 0 clearing.
        State.User user = loggedIn("0", "300.00", "0");
        MyWealthInfo wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_froozen_money, "￥300.00"));
        click(wealth, R.id.fro_trans_useable_btn);
        // Item 0 of the dialog leads to the frozen-to-available screen; item 1, used later, leads
        // to the clearing-to-available screen.
        shadowOf(latestDialog()).clickOnItem(0);
        FroTranAvailActivity frozen = openNext(FroTranAvailActivity.class);
        type(frozen, R.id.fro_tran_avail_zhifu, "135790");
        click(frozen, R.id.btn_fro_tran_avail_upload);
        waitForToast("支付密码错误");
        type(frozen, R.id.fro_tran_avail_zhifu, PAY_PASSWORD);
        click(frozen, R.id.btn_fro_tran_avail_upload);
        ShowMsg2Activity shown = openNext(ShowMsg2Activity.class);
        assertEquals("刷卡账户300.00元已转入可用余额", text(shown, R.id.tv_show_msg_info_2));
        // The whole 300.00 moved, leaving frozen at 0.00.
        assertBalances(user, "300.00", "0.00", "0.00");

        wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_useable_money, "￥300.00"));
        click(wealth, R.id.useable_trans_audit_btn);
        AvailTransClearActivity toClearing = openNext(AvailTransClearActivity.class);
        type(toClearing, R.id.trans_money_to_use_clear, "120");
        type(toClearing, R.id.pwdass, PAY_PASSWORD);
        click(toClearing, R.id.btn_trans_confirm);
        openNext(ShowMsg2Activity.class);
        // 300.00 − 120 = 180.00 stays available and 120.00 is now clearing.
        assertBalances(user, "180.00", "0.00", "120.00");

        wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_audit_money, "￥120.00"));
        click(wealth, R.id.fro_trans_useable_btn);
        shadowOf(latestDialog()).clickOnItem(1);
        ClearTransAvailActivity toAvailable = openNext(ClearTransAvailActivity.class);
        type(toAvailable, R.id.trans_money_to_use_clear, "20.50");
        type(toAvailable, R.id.pwdass, PAY_PASSWORD);
        click(toAvailable, R.id.btn_trans_confirm);
        openNext(ShowMsg2Activity.class);
        // Moving 20.50 back gives 180.00 + 20.50 = 200.50 available and 120.00 − 20.50 = 99.50
        // clearing.
        assertBalances(user, "200.50", "0.00", "99.50");
    }

    @Test
    public void cashAccountWithdrawalIsQuotedWithTheT0Fee() throws Exception {
        loggedIn("500.00", "0", "0");
        MyWealthInfo wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_useable_money, "￥500.00"));
        click(wealth, R.id.useable_trans_fact_btn);
        AccountWithdrawActivity withdraw = openNext(AccountWithdrawActivity.class);
        assertEquals("500.00元", text(withdraw, R.id.tv_use_trans_card));
        type(withdraw, R.id.et_account_withdraw_money, "600");
        click(withdraw, R.id.btn_account_withdraw_confirm);
        // 600 is more than the 500.00 available, so it is refused before any screen opens.
        waitForToast("可用余额不足");
        type(withdraw, R.id.et_account_withdraw_money, "100");
        click(withdraw, R.id.btn_account_withdraw_confirm);
        // The withdrawal itself (800015) is the withdrawal job's code; its confirmation opens here.
        AccountWithdrawActivityConfirm2 confirm = openNext(AccountWithdrawActivityConfirm2.class);
        // The amount is shown as typed, without decimals, beside the fee.
        assertEquals("100元", text(confirm, R.id.awc_tv_txamt2));
        assertEquals("2.00元", text(confirm, R.id.awc_tv_poundage2));

        PaymentOnAccountRateActivity rates = open(PaymentOnAccountRateActivity.class);
        ListView list = (ListView) rates.findViewById(R.id.poar_lv);
        waitForRows(list, 3);
        // Rows of the rate list are read as field maps; the list holds three rows.
        assertEquals("1天", row(list, 0).get("LOANDAT"));
        assertEquals("0.05%", row(list, 0).get("LOANFEERAT"));
    }

    @Test
    public void withoutASettlementCardTheWithdrawalAsksForOne() throws Exception {
        // This overload binds no card, unlike this class's loggedIn, so the withdrawal asks for
        // one.
        AccountDriver.loggedIn(PAY_PASSWORD, "500.00");
        MyWealthInfo wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_useable_money, "￥500.00"));
        click(wealth, R.id.useable_trans_fact_btn);
        waitForToast("该用户还未绑定银行卡");
    }

    /** A user logged in through the screens, with the pay password, a settlement card and these balances. */
    static State.User loggedIn(String available, String frozen, String clearing) throws Exception {
        State.User user = newUser("abc123");
        // User fields and the ledger are written under the state's monitor, the lock other tests
        // also take when reading them.
        synchronized (state()) {
            // The name uses the phone from index 7 on, e.g. the last four digits of an
            // eleven-digit number.
            user.fields.put("USERNAME", "测试" + user.phone.substring(7));
            // A balance of "0" adds zero, so only non-zero arguments change the ledger.
            Ledger.add(user, Ledger.FROZEN, new BigDecimal(frozen));
            Ledger.add(user, Ledger.CLEARING, new BigDecimal(clearing));
        }
        card(user, "6222020200112233445", "102", "工商银行", "1");
        // The available balance is set by AccountDriver.loggedIn, together with BANK_FLAG "1" for
        // the card bound above.
        return AccountDriver.loggedIn(user, PAY_PASSWORD, available, "BANK_FLAG", "1");
    }

    private static void assertBalances(State.User user, String available, String frozen, String clearing) {
        assertEquals(available, user.get(Ledger.AVAILABLE));
        assertEquals(frozen, user.get(Ledger.FROZEN));
        assertEquals(clearing, user.get(Ledger.CLEARING));
    }
}
