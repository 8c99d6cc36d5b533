/*
 * Exercises the record screens: swipe records with paging and a result filter, clearing records
 * filtered by payment state, the re-sign flow for an order waiting on material, and bank transfer
 * records. Each test seeds orders for a logged-in user with JobDriver.order, passing a type, a
 * name, an amount and extra field pairs. It then opens the list screen, waits for rows and opens a
 * detail screen from a row. scrollToEnd calls the list screen's own scroll listener, which is how
 * the next page is requested without a real fling. The re-sign test reads back the order map it
 * seeded, holding the state's lock while it does.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.clickRow;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.rowText;
import static com.galriren.ry.pay.AccountDriver.shownMessage;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.stroke;
import static com.galriren.ry.pay.AccountDriver.takePhoto;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilShown;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static com.galriren.ry.pay.JobDriver.order;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.BankTransferRecordfActivity;
import com.galriren.ry.pay.activitys.ChongQianList;
import com.galriren.ry.pay.activitys.ClearQuery;
import com.galriren.ry.pay.activitys.OrderDetail;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.activitys.RefundRecordDetail;
import com.galriren.ry.pay.activitys.SwipCardRecord;
import com.galriren.ry.pay.activitys.UploadRiskPhoto;
import com.galriren.ry.pay.bank.SignUploadTwoActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import gateway.State;

/** Records: swipe and clearing lists (800017) with their details, re-sign orders, transfer records. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void swipeRecordsComeInPagesFilterByResultAndOpenTheirDetails() throws Exception {
        State.User user = loggedIn();
        // Eleven recharges of 1.00 to 11.00 give enough rows to need a second page beside the two
        // other orders.
        for (int i = 1; i <= 11; i++) {
            order(user, "4", "账户充值", i + ".00", "TXNTYPE", "01", "TAUDITSTATUSCODE", "01", "BANKPAYACNO",
                    "6222020200112233445");
        }
        order(user, "2", "刷卡消费", "88.00", "ORDSTATUS", "02", "ORDSTATUSNAME", "失败", "FAILSMR", "持卡人密码错误");
        order(user, "3", "提现", "50.00");

        RecordDetailChoose choose = open(RecordDetailChoose.class);
        click(choose, R.id.swip_card);
        SwipCardRecord records = openNext(SwipCardRecord.class);
        ListView list = (ListView) records.findViewById(R.id.content);
        // The first page holds ten rows; one scroll to the end brings the list to twelve.
        waitForRows(list, 10);
        scrollToEnd(records, list);
        waitForRows(list, 12);
        scrollToEnd(records, list);
        // A further scroll after the last page loads nothing and only toasts.
        waitForToast("没有更多记录了");

        // Row 1 opens the recharge detail, showing its 11.00 amount and the audit state seeded
        // through TAUDITSTATUSCODE.
        clickRow(list, 1);
        RechargeDetailActivity recharge = openNext(RechargeDetailActivity.class);
        waitUntilShown(recharge, "11.00元");
        waitUntilShown(recharge, "审核通过");

        // radio2 opens the result filter; its row 1 narrows the list to the one failed consumption
        // order, the one seeded with ORDSTATUS 02.
        click(records, R.id.radio2);
        ListView results = (ListView) records.findViewById(R.id.condition_content_lv2);
        clickRow(results, 1);
        waitForRows(list, 1);
        assertEquals("￥88.00", rowText(list, 0, R.id.tv_deal_record_amount));
        clickRow(list, 0);
        ConsumptionDetailActivity consumption = openNext(ConsumptionDetailActivity.class);
        // The failure reason seeded as FAILSMR appears on the consumption detail.
        waitUntilShown(consumption, "持卡人密码错误");
    }

    @Test
    public void clearingRecordsFilterByPaymentStateAndOpenTheWithdrawal() throws Exception {
        State.User user = loggedIn();
        // Two withdrawals in different payment states plus a recharge; only the two withdrawals
        // appear in the clearing list.
        order(user, "3", "提现", "300.00", "LIQSTATUS", "02", "LIQSTATUENAME", "付款成功", "BANKNAME", "工商银行",
                "BANKPAYACNO", "6222020200112233445");
        order(user, "7", "提现", "80.00", "LIQSTATUS", "99", "LIQSTATUENAME", "超时", "ORDSTATUSNAME", "失败",
                "FAILSMR", "银行处理超时，资金已退回");
        order(user, "4", "账户充值", "500.00");

        ClearQuery clearing = open(ClearQuery.class);
        ListView list = (ListView) clearing.findViewById(R.id.content);
        waitForRows(list, 2);
        click(clearing, R.id.radio2);
        // Filter row 5 leaves a single row, the 80.00 withdrawal seeded with LIQSTATUS 99, whose
        // FAILSMR the detail then shows.
        clickRow((ListView) clearing.findViewById(R.id.condition_content_lv2), 5);
        waitForRows(list, 1);
        clickRow(list, 0);
        WithdrawDetailsActivity detail = openNext(WithdrawDetailsActivity.class);
        waitUntilShown(detail, "银行处理超时，资金已退回");
        waitUntilShown(detail, "80.00");
    }

    @Test
    public void anOrderAwaitingMaterialGetsANewSignatureAndRiskPhoto() throws Exception {
        // The photo step needs external storage reported as mounted under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        State.User user = loggedIn();
        // The returned map is kept so the seeded MESSAGE and the two statuses can be checked after
        // the submit.
        Map<String, String> order = order(user, "4", "账户充值", "2000.00", "QMSTATUS", "2", "FKSTATUS", "2",
                "MESSAGE", "签名不清晰，请重新签名并拍摄持卡人手持银行卡照片");
        // A plain recharge not waiting on material, so the waiting list shows only the first
        // order.
        order(user, "4", "账户充值", "20.00");

        ChongQianList waiting = open(ChongQianList.class);
        ListView list = (ListView) waiting.findViewById(R.id.content);
        waitForRows(list, 1);
        clickRow(list, 0);
        OrderDetail detail = openNext(OrderDetail.class);
        waitFor(textIs(detail, R.id.tv6, "2000.00"));
        click(detail, R.id.next);

        SignUploadTwoActivity sign = openNext(SignUploadTwoActivity.class);
        click(sign, R.id.btn_upload_sign_ok);
        // Confirming with an empty tablet is refused; a stroke is then drawn on the tablet's first
        // child view before confirming again.
        waitForToast("未签名");
        stroke(((ViewGroup) sign.findViewById(R.id.tablet_view)).getChildAt(0), 20, 40, 60, 80, 120, 50, 180, 90);
        click(sign, R.id.btn_upload_sign_ok);

        UploadRiskPhoto photo = openNext(UploadRiskPhoto.class);
        // The photo screen shows the reviewer message seeded on the order.
        assertEquals(order.get("MESSAGE"), text(photo, R.id.message));
        takePhoto(photo, R.id.upload_photo, 64, 48);
        click(photo, R.id.next);
        assertEquals("资料已提交，请等待审核", shownMessage());
        // Reads happen under the state's monitor, the same lock SubAccountsTest.loggedIn takes
        // when writing user fields.
        synchronized (state()) {
            // Both statuses were seeded as "2" and must read "1" after the submit.
            assertEquals("1", order.get("QMSTATUS"));
            assertEquals("1", order.get("FKSTATUS"));
        }
    }

    @Test
    public void transferRecordsListTransfersOnlyAndOpenTheirDetail() throws Exception {
        State.User user = loggedIn();
        // QUERYTYPE "0" marks this one as a transfer and "1" the card repayment below; only one
        // row is expected in the transfer list.
        Map<String, String> transfer = order(user, "5", "转账汇款", "1200.00", "QUERYTYPE", "0", "BANKPAYACNO",
                "6222020200112233445", "TGETACCNO", "6228480012345678901");
        order(user, "6", "信用卡还款", "900.00", "QUERYTYPE", "1", "BANKPAYACNO", "6222020200112233445",
                "TGETACCNO", "6225880123456789");

        RecordDetailChoose choose = open(RecordDetailChoose.class);
        // tv5 on the record chooser opens the transfer records.
        click(choose, R.id.tv5);
        BankTransferRecordfActivity records = openNext(BankTransferRecordfActivity.class);
        ListView list = (ListView) records.findViewById(R.id.lv_deal_record);
        waitForRows(list, 1);
        clickRow(list, 0);
        RefundRecordDetail detail = openNext(RefundRecordDetail.class);
        // PRDORDNO was not passed to order(), so it is the number order() assigned.
        assertEquals(transfer.get("PRDORDNO"), text(detail, R.id.orderid));
        assertEquals("1200.00", text(detail, R.id.order_txamt));
        assertEquals("6228480012345678901", text(detail, R.id.to_bank));
    }

    /** Scrolls the list to its footer and lets it come to rest, as a user's fling does. */
    private static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
        // A first visible row of 0 with a visible count equal to the total count reports that the
        // last row is on screen; the idle state that follows lets the screen act on it.
        int rows = list.getCount();
        screen.onScroll(list, 0, rows, rows);
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
