/*
 * Tests two purchases that are paid from the wallet balance with the pay password: a top-up to an
 * account entered twice, and a game top-up chosen through a picker screen.
 * SubAccountsTest.loggedIn sets up the user. Its first amount acts as the available balance, as
 * the asserts show: 500.00 minus 100.00 and 40.00 minus 10.00. Each payment must start a screen
 * whose "code" extra is "000000". After that the gateway's Ledger.AVAILABLE is read directly, and
 * for the first test the order record is read too.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.SubAccountsTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galriren.ry.pay.service.AlipayRechargeActivity;
import com.galriren.ry.pay.service.GameNameListActivity;
import com.galriren.ry.pay.service.GameRechargeActivity;
import com.galriren.ry.pay.service.PayByAccountActivity;
import com.galriren.ry.pay.service.PayOrderShowActivity;
import com.galriren.ry.pay.sortlist.SortModel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Ledger;
import gateway.State;

/** Alipay and game top-up orders, paid from the balance with the pay password. */
@RunWith(RobolectricTestRunner.class)
public class BalanceOrdersTest {

    @Test
    public void anAlipayTopUpOrderIsPaidFromTheBalance() throws Exception {
        State.User user = loggedIn("500.00", "0", "0");
        AlipayRechargeActivity recharge = open(AlipayRechargeActivity.class);
        type(recharge, R.id.et_alipay_recharge_account_no, "alice@example.com");
        // The confirmation field differs from the account, so the screen stays open with the
        // mismatch toast. Only the confirmation field is retyped before trying again.
        type(recharge, R.id.et_alipay_recharge_account_no_confrim, "alice@example.cn");
        click(recharge, R.id.btn_alipay_recharge_next_step);
        waitForToast("二次输入支付宝账号不一致");
        type(recharge, R.id.et_alipay_recharge_account_no_confrim, "alice@example.com");
        click(recharge, R.id.btn_alipay_recharge_next_step);
        PayOrderShowActivity order = openNext(PayOrderShowActivity.class);
        // No amount is typed in this flow, so ￥100.00 is the fixed amount the order screen shows.
        assertEquals("￥100.00", text(order, R.id.tv_pay_order_show_pay_money));
        type(order, R.id.et_pay_order_show_pay_pwd, PAY_PASSWORD);
        click(order, R.id.btn_pay_order_confirm);
        assertEquals("000000", startedNext().getStringExtra("code"));
        // 500.00 minus the 100.00 order leaves 400.00.
        assertEquals("400.00", user.get(Ledger.AVAILABLE));
        // The order number is read off the screen to find the gateway record. Status "01" is what
        // a paid order carries.
        Map<String, String> paid = Ledger.findOrder(state(), user, text(order, R.id.tv_pay_order_show_order_no));
        assertEquals("01", paid.get("ORDSTATUS"));
    }

    @Test
    public void aGameTopUpIsChosenOrderedAndPaidByAccount() throws Exception {
        State.User user = loggedIn("40.00", "0", "0");
        GameRechargeActivity recharge = open(GameRechargeActivity.class);
        click(recharge, R.id.ll_game_recharge_name_select);
        // The game picker is started for a result. The test opens it with that same intent, so the
        // reply can be matched back to the request.
        Intent listing = startedNext();
        GameNameListActivity games = open(GameNameListActivity.class, listing);
        ListView list = (ListView) games.findViewById(R.id.country_lvcountry);
        waitForRows(list, 3);
        for (int i = 0; i < 3; i++) {
            // The matching row is found by its name instead of a fixed index, so the test does not
            // depend on the order of the three rows.
            if ("征途".equals(((SortModel) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric does not send the picker's result back by itself, so it is handed to the
        // recharge screen here.
        shadowOf(recharge).receiveResult(listing, Activity.RESULT_OK, shadowOf(games).getResultIntent());
        // The area text shows only after the returned result is handled, which is why the test
        // waits for it.
        waitFor(textIs(recharge, R.id.tv_game_recharge_game_area, "电信一区"));
        assertEquals("￥10.00", text(recharge, R.id.tv_game_recharge_game_price));
        click(recharge, R.id.btn_game_recharge_game_order);
        waitForToast("请输入游戏账号");
        type(recharge, R.id.et_game_recharge_game_user_id, "player01");
        click(recharge, R.id.btn_game_recharge_game_order);
        // assertStarted returns the started intent. Its ORD_ID and ORD_AMT extras are passed on to
        // a PayByAccountActivity opened by hand, which stands for the next step.
        Intent shown = assertStarted(PayOrderShowActivity.class);

        PayByAccountActivity pay = open(PayByAccountActivity.class, new Intent(app(), PayByAccountActivity.class)
                .putExtra("ORD_ID", shown.getStringExtra("ORD_ID")).putExtra("ORD_AMT", shown.getStringExtra("ORD_AMT")));
        // The wallet balance loads after the screen opens, so the test waits for ¥40.00.
        waitFor(textIs(pay, R.id.tv_pay_by_account_account_balance, "¥40.00"));
        type(pay, R.id.et_pay_by_account_pay_pwd, PAY_PASSWORD);
        click(pay, R.id.btn_pay_by_account_confirm_pay);
        assertEquals("000000", startedNext().getStringExtra("code"));
        // 40.00 minus the 10.00 game price leaves 30.00.
        assertEquals("30.00", user.get(Ledger.AVAILABLE));
    }
}
