/*
 * Checks the wealth product end to end on real activities. Money is put into the ledger, moved in
 * and out of the product through FundActivity's amount dialogs, and read back from the product
 * records and the cash records. The second test seeds two backdated orders and checks the per-day
 * income rows that ShouYiDetail lists. Records are changed while holding the shared state's lock,
 * and each list check first waits for rows to arrive.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.dialogWith;
import static com.galriren.ry.pay.AccountDriver.enterAmount;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.rowText;
import static com.galriren.ry.pay.AccountDriver.shownMessage;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFilled;
import static com.galriren.ry.pay.JobDriver.field;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static com.galriren.ry.pay.JobDriver.order;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galriren.ry.pay.activitys.FundActivity;
import com.galriren.ry.pay.activitys.LiCaiRecord;
import com.galriren.ry.pay.activitys.ShouYiDetail;
import com.galriren.ry.pay.activitys.ZhuanXianRecord;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Ledger;
import gateway.State;

/** The wealth product: transfer in and out, its records, the cash records and the daily income. */
@RunWith(RobolectricTestRunner.class)
public class WealthTest {

    @Test
    public void moneyGoesIntoTheProductAndBackAndBothShowInTheRecords() throws Exception {
        State.User user = loggedIn();
        // Holding the state object's monitor makes this balance change a single step for any other
        // code that locks the same object.
        synchronized (state()) {
            Ledger.add(user, Ledger.AVAILABLE, new BigDecimal("500.00"));
        }
        Intent intent = new Intent(app(), FundActivity.class).putExtra("option", "融宜盈").putExtra("USRBAL", "0.00");
        FundActivity fund = open(FundActivity.class, intent);

        click(fund, R.id.zhuan_ru);
        Dialog dialog = dialogWith(R.id.la_et_txamt);
        // An empty amount is refused with a toast, and the dialog stays usable, so the same dialog
        // then takes the real amount.
        enterAmount(dialog, "", PAY_PASSWORD);
        waitForToast("请输入金额");
        enterAmount(dialog, "200", PAY_PASSWORD);
        // The balances so far: 500.00 was available, and moving 200 in leaves 300.00 available and
        // 200.00 in the product.
        assertEquals("转入成功，200.00元已转入融宜盈", shownMessage());

        click(fund, R.id.zhuan_chu);
        enterAmount(dialogWith(R.id.la_et_txamt), "50", PAY_PASSWORD);
        assertEquals("转出成功，50.00元已转入可用余额", shownMessage());
        // After 50 comes back, 300 + 50 = 350.00 is available and 200 - 50 = 150.00 stays in the
        // product.
        assertEquals("350.00", field(user, "AVAILACASH"));
        assertEquals("150.00", field(user, "USRBAL"));

        click(fund, R.id.record);
        LiCaiRecord records = openNext(LiCaiRecord.class);
        ListView list = (ListView) records.findViewById(R.id.lv_deal_record);
        // The default list holds the 50.00 transfer out, and radio1 switches to the list holding
        // the 200.00 transfer in.
        waitForRows(list, 1);
        assertEquals("50.00", rowText(list, 0, R.id.tv1));
        ((RadioButton) records.findViewById(R.id.radio1)).setChecked(true);
        // Switching tabs loads the other list, so the check polls until its single row shows the
        // other amount.
        waitFor(rowIs(list, "200.00"));

        // The cash records show the same two moves from the other side: by default the 200.00
        // leaving cash, and under radio1 the 50.00 coming back.
        ZhuanXianRecord cash = open(ZhuanXianRecord.class);
        ListView cashList = (ListView) cash.findViewById(R.id.lv_deal_record);
        waitForRows(cashList, 1);
        assertEquals("200.00", rowText(cashList, 0, R.id.tv1));
        ((RadioButton) cash.findViewById(R.id.radio1)).setChecked(true);
        waitFor(rowIs(cashList, "50.00"));
    }

    @Test
    public void thePrincipalEarnsEachDayAfterTheTransferIn() throws Exception {
        State.User user = loggedIn();
        LocalDate today = LocalDate.now();
        // A principal of 10000.00 goes in three days ago and 2000.00 comes out two days ago. The
        // times are set afterwards, under the lock.
        Map<String, String> buy = order(user, "8", "融宜盈转入", "10000.00", "FUND", "1");
        Map<String, String> sell = order(user, "8", "融宜盈转出", "2000.00", "FUND", "2");
        synchronized (state()) {
            buy.put("ORDERDATE", today.minusDays(3) + " 10:00:00");
            sell.put("ORDERDATE", today.minusDays(2) + " 15:00:00");
        }
        Intent intent = new Intent(app(), ShouYiDetail.class).putExtra("INTEREST", "2.22");
        ShouYiDetail income = open(ShouYiDetail.class, intent);
        ListView list = (ListView) income.findViewById(R.id.lv);
        waitUntilFilled(list);
        // There are two rows, newest first. The transfer-in day itself earns nothing, and the day
        // of the transfer out still counts the full 10000.00. From the next day on the principal
        // is 10000 - 2000 = 8000.00.
        assertEquals(2, list.getCount());
        DateTimeFormatter day = DateTimeFormatter.ISO_LOCAL_DATE;
        assertEquals(today.minusDays(1).format(day), rowText(list, 0, R.id.tv1));
        assertEquals("8000.00", rowText(list, 0, R.id.tv2));
        assertEquals("0.99", rowText(list, 0, R.id.tv4));
        assertEquals(today.minusDays(2).format(day), rowText(list, 1, R.id.tv1));
        assertEquals("10000.00", rowText(list, 1, R.id.tv2));
        assertEquals("1.23", rowText(list, 1, R.id.tv4));
    }

    private static Callable<Boolean> rowIs(final ListView list, final String amount) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's count includes footer views, so subtracting them leaves the data
                // rows; the poll waits for exactly one.
                return list.getAdapter().getCount() - list.getFooterViewsCount() == 1 && amount.equals(rowText(list, 0, R.id.tv1));
            }
        };
    }
}
