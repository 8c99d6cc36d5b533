/*
 * Drives local screens through the AccountDriver helpers under Robolectric. open builds an
 * activity from its class or an intent, click and type act on views by id, and startedNext or
 * assertStarted hand back the intent the last action launched. Results travel back into a caller
 * through receiveResult, so each chain of screens must read a launched intent before it opens that
 * intent's target. The checks look at toasts, result intents, adapter counts and view visibility
 * instead of any gateway record.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.clickRow;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.AccountTransferTwoStepActivity;
import com.galriren.ry.pay.activitys.BankTransferRecordDetail;
import com.galriren.ry.pay.activitys.CreditAccountRechargeActivityThreeStep;
import com.galriren.ry.pay.activitys.MyBankCardPackage;
import com.galriren.ry.pay.bank.OrderPayActivity;
import com.galriren.ry.pay.bank.RepaymentAccountAddActivity;
import com.galriren.ry.pay.bank.SelectMethodForQuery;
import com.galriren.ry.pay.bank.TransferRepaymentActivity;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.beans.PassengerBean;
import com.galriren.ry.pay.dialog.CrashReportDialog;
import com.galriren.ry.pay.mobilepos.JusttideActivity;
import com.galriren.ry.pay.zxing.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens no code starts that work on the phone alone, started by the host as declared. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedLocalScreensTest {

    @Test
    public void passengersAreAddedAndChosen() {
        // The list is saved with nothing chosen first, so the toast shows the guard against an
        // empty choice before any passenger exists.
        PassengerListActivity list = open(PassengerListActivity.class);
        click(list, R.id.btn_passenger_list_save);
        assertEquals("请您选择乘客信息", ShadowToast.getTextOfLatestToast());

        click(list, R.id.btn_passenger_list_add_info);
        // The add button's intent is kept so that the same object can be passed to receiveResult,
        // which matches the result to the request that started the form.
        Intent add = startedNext();
        PassengerAddActivity form = open(PassengerAddActivity.class, add);
        type(form, R.id.et_passenger_add_name, "张三");
        type(form, R.id.et_passenger_add_id_no, AccountDriver.ID_NUMBER);
        type(form, R.id.et_passenger_add_phone, "13900000001");
        click(form, R.id.btn_passenger_add_save);
        // A complete form finishes at once; the list learns of the new passenger only through the
        // result fed back next.
        assertTrue(form.isFinishing());
        // RESULT_OK with an empty intent is all the list gets; the test relies on the list then
        // showing the saved passenger as row 0.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent());

        // With a row chosen, the same save button that only toasted before now finishes the list
        // with a result.
        clickRow((ListView) list.findViewById(R.id.lv_passenger_list), 0);
        click(list, R.id.btn_passenger_list_save);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        // The result carries the flag "0" and the chosen passengers as a parcelable list under
        // "selectlist"; only its first entry is read back.
        assertEquals("0", result.getStringExtra("PassengerFlag"));
        PassengerBean chosen = (PassengerBean) result.getParcelableArrayListExtra("selectlist").get(0);
        assertEquals("张三", chosen.getName());
        assertEquals(AccountDriver.ID_NUMBER, chosen.getIdno());
        assertEquals("13900000001", chosen.getPhone());
    }

    @Test
    public void thePickersAndTheGuideAnswerTheUser() {
        CitySortListActivity cities = open(CitySortListActivity.class);
        // A partial pinyin entry narrows the city adapter to exactly one row, and picking it
        // returns that city's name under "city".
        type(cities, R.id.filter_edit, "shangh");
        ListView cityList = (ListView) cities.findViewById(R.id.country_lvcountry);
        assertEquals(1, cityList.getAdapter().getCount());
        clickRow(cityList, 0);
        assertEquals("上海", shadowOf(cities).getResultIntent().getStringExtra("city"));

        SelectMethodForQuery query = open(SelectMethodForQuery.class);
        // The card reader type field opens a drop-down dialog, and choosing row 1 writes that
        // row's label back into the field.
        click(query, R.id.smq_tv_pos_type);
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.drop_down_lv), 1);
        assertEquals("第三代刷卡器", text(query, R.id.smq_tv_pos_type));
        click(query, R.id.smq_confirm);
        // Confirming here only toasts that the function is not open, so no next screen is looked
        // for.
        assertEquals("该功能暂未开放", ShadowToast.getTextOfLatestToast());

        ActiveShow activities = open(ActiveShow.class);
        // Each tab swaps the list's adapter: the "my" tab gives 5 rows, and going back to "all"
        // gives 15, which shows the swap works both ways.
        click(activities, R.id.tvmy);
        assertEquals(5, ((ListView) activities.findViewById(R.id.lv)).getAdapter().getCount());
        click(activities, R.id.tvall);
        assertEquals(15, ((ListView) activities.findViewById(R.id.lv)).getAdapter().getCount());

        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.rb4);
        // The tab switch commits a fragment transaction, which is run at once here so that tv_help
        // exists before it is clicked.
        menu.getSupportFragmentManager().executePendingTransactions();
        click(menu, R.id.tv_help);
        // assertStarted both checks the launched class and returns its intent, which then opens
        // the help screen.
        AboutHelpActivity help = open(AboutHelpActivity.class, assertStarted(AboutHelpActivity.class));
        // A second click on the same header hides the message again, so the header toggles between
        // VISIBLE and GONE.
        click(help, R.id.aha_tv_bank_card_help);
        assertEquals(View.VISIBLE, help.findViewById(R.id.aha_tv_bank_card_help_msg).getVisibility());
        click(help, R.id.aha_tv_bank_card_help);
        assertEquals(View.GONE, help.findViewById(R.id.aha_tv_bank_card_help_msg).getVisibility());
    }

    @Test
    public void theOrderAndTransferStepsLeadOn() {
        OrderPayActivity order = open(OrderPayActivity.class);
        click(order, R.id.btn_bank_order_pay_zxing);
        // The scan button starts the capture screen for a result; sending a "result" extra back
        // makes the order screen toast the scanned text and then launch a chooser intent.
        Intent scan = assertStarted(MipcaActivityCapture.class);
        shadowOf(order).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "https://pay.example/o/1"));
        assertEquals("https://pay.example/o/1", ShadowToast.getTextOfLatestToast());
        Intent share = startedNext();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        TransferRepaymentActivity repayment = open(TransferRepaymentActivity.class);
        click(repayment, R.id.btn_trans_repayment_add_card);
        // This only checks that the add-card button's intent can open the add screen.
        open(RepaymentAccountAddActivity.class, startedNext());

        // The second transfer step reads the card bean under "BANKINFO" and the amount under
        // "ACCOUNT", and shows the amount as it was given.
        BankInfoBean card = new BankInfoBean();
        card.setBankCardNo("6222020200112233445");
        card.setHolderName("张三");
        AccountTransferTwoStepActivity step = open(AccountTransferTwoStepActivity.class,
                new Intent(app(), AccountTransferTwoStepActivity.class).putExtra("BANKINFO", card).putExtra("ACCOUNT", "200.00"));
        assertEquals("200.00", text(step, R.id.atts_tv_account));
        click(step, R.id.atts_btn_next_step);
        // The next step packs both into an OrderBean under "orderInfo": the amount "200.00" passes
        // through as text, and the card number set with setBankCardNo comes back from
        // getBankInfo().getCardNo().
        Intent next = assertStarted(CreditAccountRechargeActivityThreeStep.class);
        OrderBean transfer = (OrderBean) next.getSerializableExtra("orderInfo");
        assertEquals("200.00", transfer.getAmount());
        assertEquals("6222020200112233445", transfer.getBankInfo().getCardNo());
    }

    @Test
    public void theStaticScreensAndTheCrashReportShow() {
        // Each static screen is checked only for inflating one child into the content frame; the
        // class name labels the assertion that fails.
        for (Class<? extends Activity> screen : new Class[] {AccountDetailActivity.class, MyBankCardPackage.class,
            BankTransferRecordDetail.class, JusttideActivity.class}) {
            assertEquals(screen.getName(), 1, ((ViewGroup) open(screen).findViewById(android.R.id.content)).getChildCount());
        }
        CrashReportDialog crash = open(CrashReportDialog.class,
                new Intent(app(), CrashReportDialog.class).putExtra("crash report", "java.lang.IllegalStateException: boom"));
        assertEquals("java.lang.IllegalStateException: boom", text(crash, R.id.vcrashdesc));
        // Back returns false from onKeyDown and leaves the dialog open, so the crash report cannot
        // be closed with the back key.
        assertFalse(crash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(crash.isFinishing());
    }
}
