/*
 * Checks the older card, transfer-order and pay-account screens against the gateway's State, Cards
 * and Ledger. Users come from SubAccountsTest.loggedIn with three amounts. In the last test, the
 * first shows as the form's available amount and the third as the clearing account's. Each test
 * opens a screen directly, drives its list rows and dialogs, and follows the activities each step
 * starts with openNext or startedNext. Checks read card counts and orders back from the gateway,
 * or compare the extras handed to the next screen.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.card;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.row;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.texts;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.SubAccountsTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.Account2BankTransferConfirm;
import com.galriren.ry.pay.activitys.ChooseActivity;
import com.galriren.ry.pay.activitys.ChoosePayActivity;
import com.galriren.ry.pay.activitys.ClearFormBankActivity;
import com.galriren.ry.pay.beans.OrderBean;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Cards;
import gateway.Ledger;
import gateway.State;

/** The older list and card screens: cards listed, unbound and added; transfer orders; the pay-account picker. */
@RunWith(RobolectricTestRunner.class)
public class OlderListsTest {

    @Test
    public void cardsAreListedUnboundAndAddedFromTheOlderScreens() throws Exception {
        State.User user = loggedIn("100.00", "0", "0");
        // This card joins one already bound at row 0, so the list shows two rows and the new card
        // is row 1.
        card(user, "6228480012345678901", "103", "农业银行", "0");
        MyBankCardActivity cards = open(MyBankCardActivity.class);
        ListView list = (ListView) cards.findViewById(R.id.lv_my_bank_card);
        waitForRows(list, 2);
        assertEquals("农业银行", row(list, 1).get("BANKNAME"));
        // Row 0 is the settlement card; confirming its unbind only brings the refusal toast.
        list.performItemClick(null, 0, 0);
        accept(latestDialog());
        waitForToast("结算卡不能解绑，请更换结算卡");
        list.performItemClick(null, 1, 1);
        accept(latestDialog());
        // Unbinding row 1 is confirmed by the gateway's card count dropping to 1, not by the list.
        waitFor(() -> Cards.of(state(), user).size() == 1);

        card(user, "6225880123456789", "308", "招商银行", "0");
        AccountSelectActivity select = open(AccountSelectActivity.class,
                new Intent(app(), AccountSelectActivity.class).putExtra("prdOrdType", "3"));
        ListView selectList = (ListView) select.findViewById(R.id.lv_account_select_card);
        waitForRows(selectList, 2);
        // Only the first four and last four digits of 6225880123456789 are shown, in groups.
        assertEquals("6225 **** **** 6789", row(selectList, 1).get("CANO"));
        // A long click on row 1 asks to remove that card; accepting it leaves one row and one
        // bound card.
        selectList.getOnItemLongClickListener().onItemLongClick(selectList, null, 1, 1);
        accept(latestDialog());
        waitForRows(selectList, 1);
        assertEquals(1, Cards.of(state(), user).size());
        selectList.performItemClick(null, 0, 0);
        AccountWithdrawActivity withdraw = openNext(AccountWithdrawActivity.class);
        type(withdraw, R.id.et_account_withdraw_money, "50");
        click(withdraw, R.id.btn_account_withdraw_confirm);
        // Its confirmation sends the withdrawal (800015), the withdrawal job's code.
        AccountWithdrawActivityConfirm confirm = openNext(AccountWithdrawActivityConfirm.class);
        // The confirmation shows a 2.00 fee for the 50 withdrawal.
        assertEquals("2.00元", text(confirm, R.id.awc_tv_poundage));

        MyBankCardAddActivity add = open(MyBankCardAddActivity.class);
        waitFor(textIs(add, R.id.btn_my_bank_card_add_province, "北京市"));
        click(add, R.id.btn_my_bank_card_add_province);
        // Item 2 of the province dialog is the province whose first city is 广州市.
        shadowOf(latestDialog()).clickOnItem(2);
        waitFor(textIs(add, R.id.btn_my_bank_card_add_city, "广州市"));
        type(add, R.id.et_my_bank_card_add_no, "6228480012345678901");
        // The second entry swaps the last two digits of the first, so the form's own check refuses
        // it.
        type(add, R.id.et_my_bank_card_add_no_again, "6228480012345678910");
        click(add, R.id.btn_my_bank_card_add_confirm);
        // Binding the card (800023) belongs to the settlement-card job; the form stops at its own check.
        waitForToast("二次输入借记卡卡号不一致");
    }

    @Test
    public void aTransferOrderListsTheRechargesItTookIn() throws Exception {
        State.User user = loggedIn("0", "100.00", "0");
        Map<String, String> recharge;
        // Both steps run under the lock on state(), so any code that also synchronizes on it sees
        // the recharge only with its FEE already set.
        synchronized (state()) {
            recharge = Ledger.order(state(), user, "4", "账户充值", new BigDecimal("100.00"));
            recharge.put("FEE", "0.60");
        }
        FroTranAvailActivity move = open(FroTranAvailActivity.class);
        type(move, R.id.fro_tran_avail_zhifu, PAY_PASSWORD);
        click(move, R.id.btn_fro_tran_avail_upload);
        // Moving the recharge with the pay password creates the transfer order the list below
        // shows.
        openNext(ShowMsg2Activity.class);

        TransOrderRecordActivity orders = open(TransOrderRecordActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.lv_trans_record);
        waitForRows(list, 1);
        assertEquals("100.00", row(list, 0).get("ORDBALANCE"));
        // The loading row at the end opens nothing.
        list.performItemClick(null, list.getCount() - 1, 0);
        list.performItemClick(null, 0, 0);
        TransChargeRecordActivity charges = openNext(TransChargeRecordActivity.class);
        ListView chargeList = (ListView) charges.findViewById(R.id.lv_trans_charge);
        waitForRows(chargeList, 1);
        chargeList.performItemClick(null, 0, 0);
        TransChargeDetailActivity detail = openNext(TransChargeDetailActivity.class);
        String shown = texts(detail.findViewById(R.id.ll_charge_detail));
        // The detail must show the recharge's order number, 99.40 (100.00 less the 0.60 fee) and
        // the approved status. The joined text is the failure message.
        assertTrue(shown, shown.contains(recharge.get("PRDORDNO")) && shown.contains("99.40") && shown.contains("审核通过"));
    }

    @Test
    public void theClearingAccountChosenForAWithdrawalGoesToItsConfirmation() throws Exception {
        loggedIn("80.00", "0", "300.00");
        click(open(ChooseActivity.class), R.id.ca_view3);
        ClearFormBankActivity form = openNext(ClearFormBankActivity.class);
        // Before a pay account is chosen, the form shows the first amount given to loggedIn,
        // 80.00.
        waitFor(textIs(form, R.id.cfb_tv_txamt, "80.00"));
        assertEquals("工商银行", text(form, R.id.cfb_tv_bank));
        click(form, R.id.cfb_view_choose);
        Intent choosing = startedNext();
        ChoosePayActivity choose = open(ChoosePayActivity.class, choosing);
        assertEquals("可用余额300.00元", text(choose, R.id.cpa_clear_cash));
        click(choose, R.id.cpa_view2);
        // The chooser's result is delivered by hand, as Robolectric does not return it by itself.
        shadowOf(form).receiveResult(choosing, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals("清算账户", text(form, R.id.cfb_tv_pay_method));
        // Choosing the clearing account swaps the amount shown to its 300.00.
        assertEquals("300.00", text(form, R.id.cfb_tv_txamt));
        click(form, R.id.cfb_btn_next);
        // With no amount typed, next stops at the input check.
        waitForToast("请输入金额");
        type(form, R.id.cfb_et_account, "250");
        click(form, R.id.cfb_btn_next);
        // The withdrawal itself (800015) is the withdrawal job's code.
        Intent next = assertStarted(Account2BankTransferConfirm.class);
        // The order reaches the confirmation as a Serializable extra; its amount keeps the typed
        // text "250" rather than a formatted value.
        OrderBean order = (OrderBean) next.getSerializableExtra("orderInfo");
        assertEquals("250", order.getTxAmount());
        assertEquals("6222020200112233445", order.getBankInfo().getBankNum());
    }
}
