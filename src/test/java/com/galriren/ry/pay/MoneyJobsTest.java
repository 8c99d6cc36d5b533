/*
 * Drives the money jobs of the home grid and the account tab under Robolectric and checks their
 * effect through Ledger balances, orders and the app's own record lists. Each test logs in through
 * loggedInUser, which clears the started-activity queue, and then opens each next screen in the
 * order the app starts it. Refusals (too little money, a wrong pay password, an amount below 1
 * yuan, a missing field) are checked by their toast before the right input is entered on the same
 * screen and the job is finished. The helpers at the end pay a WeChat order, read the newest
 * record row, read a private field by reflection and decode the pay-code QR from a view's
 * background.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.accountTab;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.bankBalance;
import static com.galriren.ry.pay.AccountDriver.card;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.home;
import static com.galriren.ry.pay.AccountDriver.loggedIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.row;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.tapGrid;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.views;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.activitys.Account2BankTransferConfirm;
import com.galriren.ry.pay.activitys.ChooseActivity;
import com.galriren.ry.pay.activitys.FuKuanMaActivity;
import com.galriren.ry.pay.activitys.RecordActivity;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.activitys.SelectBankCard;
import com.galriren.ry.pay.activitys.SetFuKuanTxamtActivity;
import com.galriren.ry.pay.activitys.UserTransferActivity;
import com.galriren.ry.pay.activitys.UserTransferActivity2;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.bank.ExplainActivity;
import com.galriren.ry.pay.mobilepos.weixin.WeixinAmountActivity;
import com.galriren.ry.pay.mobilepos.weixin.WeixinPayActivity;
import com.galriren.ry.pay.service.PublicPaymentActivity;
import com.galriren.ry.pay.service.PublicPaymentPay;
import com.galriren.ry.pay.service.PublicPaymentSearch;
import com.galriren.ry.pay.zxing.MipcaActivityCapture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import gateway.Ledger;
import gateway.State;

/** The money jobs of the home grid and the account tab, against the gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    @Test
    public void theAccountTabShowsTheBalancesAndRefusesAWithdrawalWithoutMoney() throws Exception {
        State.User user = loggedInUser("0.00");
        // 10000.00 in the wealth product since two days ago: yesterday's income 10000 * 4.5% / 365 = 1.23
        Map<String, String> buy = Ledger.order(state(), user, "8", "融宜盈",
                new BigDecimal("10000.00"));
        // FUND 1 and a purchase two days back make this order count as a holding that earned
        // income yesterday.
        buy.put("FUND", "1");
        // LocalDate prints as yyyy-MM-dd, so the time of day is appended as its own text.
        buy.put("ORDERDATE", LocalDate.now().minusDays(2) + " 10:00:00");
        MenuActivity menu = accountTab();
        // The tab fills in the background; the other fields are read only after the balance and
        // the rate show.
        waitFor(textIs(menu, R.id.availacash, "0.00"));
        waitFor(textIs(menu, R.id.annualtseven, "4.50%"));
        assertEquals("活期宝", text(menu, R.id.fn00001));
        assertEquals("融宜盈", text(menu, R.id.fn00003));
        assertEquals("1.23", text(menu, R.id.YESTERPROFIT));
        click(menu, R.id.maf_tv_withdraw);
        // With 0.00 available, the withdrawal is refused before any card list opens.
        waitForToast("可用余额不足");
    }

    @Test
    public void aWithdrawalMovesTheBalanceToTheChosenCard() throws Exception {
        State.User user = loggedInUser("500.00");
        card(user, "6222020200112233445", "102", "工商银行", "1");
        // Two cards are added; the withdrawal goes to the second, whose bank balance is read
        // before anything moves.
        card(user, "6228480012345678901", "103", "农业银行", "0");
        BigDecimal bankBefore = bankBalance("6228480012345678901");
        MenuActivity menu = accountTab();
        waitFor(textIs(menu, R.id.availacash, "500.00"));
        click(menu, R.id.maf_tv_withdraw);
        SelectBankCard select = openNext(SelectBankCard.class);
        ListView cards = (ListView) select.findViewById(R.id.sbc_lv_bank_card);
        waitForRows(cards, 2);
        // Row 1 is the second card; the checks on its bank balance and on BANKNO show that this
        // row holds that card.
        cards.performItemClick(null, 1, 1);
        Account2BankTransferConfirm confirm = openNext(Account2BankTransferConfirm.class);
        // The explanation page opens from the confirm screen; the test then keeps typing on
        // confirm, which is still the live object.
        click(confirm, R.id.explain);
        AppExplain explain = openNext(AppExplain.class);
        waitFor(() -> text(explain, R.id.content).startsWith("提现将可用余额转入"));

        type(confirm, R.id.abt_et_txamt, "100");
        type(confirm, R.id.abt_et_pwd, "pay999");
        click(confirm, R.id.abt_btn_next);
        // A wrong pay password is refused first, and the same amount is then sent again with the
        // right one.
        waitForToast("支付密码错误");
        type(confirm, R.id.abt_et_pwd, PAY_PASSWORD);
        click(confirm, R.id.abt_btn_next);
        openNext(ShowMsgActivity.class);
        // 500.00 − 100 = 400.00 left available.
        assertBalance(user, "400.00");
        assertEquals(bankBefore.add(new BigDecimal("100")), bankBalance("6228480012345678901"));
        // PAGEFLAGS 3 lists the withdrawal orders; the first one is the order this test made.
        Map<String, String> order = Ledger.orders(state(), user, "PAGEFLAGS", "3").get(0);
        assertEquals("6228480012345678901", order.get("BANKNO"));
    }

    @Test
    public void aWalletTransferPaysAnotherUserAndIsRecorded() throws Exception {
        // The payee is created before the payer logs in, so loggedInUser's login is the payer's.
        State.User payee = newUser("abc123");
        State.User user = loggedInUser("300.00");
        tapGrid(home(), 2);
        click(openNext(ChooseActivity.class), R.id.ca_view2);
        UserTransferActivity find = openNext(UserTransferActivity.class);
        type(find, R.id.uta_et_mp, payee.phone);
        click(find, R.id.ut_btn_next_step);
        UserTransferActivity2 pay = openNext(UserTransferActivity2.class);
        // The screen must show the payer's 300.00 before the amount is typed.
        waitFor(textIs(pay, R.id.uta_tv_money, "300.00"));
        assertEquals(payee.phone, text(pay, R.id.uta2_to_user_mp));

        type(pay, R.id.ut2_et_txamt, "350");
        type(pay, R.id.uta2_et_pwd, PAY_PASSWORD);
        click(pay, R.id.uta_btn_next);
        // 350 is more than the 300.00 available, so it is refused; the password typed above stays
        // in place for the 50 retry.
        waitForToast("可用余额不足");
        type(pay, R.id.ut2_et_txamt, "50");
        click(pay, R.id.uta_btn_next);
        openNext(ShowMsgActivity.class);
        // 300.00 − 50 = 250.00 for the payer, and the payee's balance is 50.00.
        assertBalance(user, "250.00");
        assertBalance(payee, "50.00");

        // The record link is on the first transfer screen, which is still open under the later
        // ones.
        click(find, R.id.uta_tv_record);
        Map<String, Object> record = firstRecord(openNext(RecordActivity.class), R.id.lv_deal_record);
        assertEquals("50.00", record.get("TXAMT"));
        // The transfer row's type text is the prefix followed by the payee's phone.
        assertEquals("转出" + payee.phone, record.get("CHTYPE"));
    }

    @Test
    public void aPhoneTopUpIsPaidFromTheBalance() throws Exception {
        State.User user = loggedInUser("100.00");
        tapGrid(home(), 3);
        PhoneRechargeSelectActivity topUp = openNext(PhoneRechargeSelectActivity.class);
        type(topUp, R.id.et_phone_recharge_write_no, "13012345678");
        type(topUp, R.id.et_phone_recharge_write_no_confrim, "13012345678");
        // The carrier label appears once both number fields match, so the face-value dialog is
        // opened only after it shows.
        waitFor(textIs(topUp, R.id.prs_tv_phone_belong, "上海联通"));
        click(topUp, R.id.tv_phone_recharge_write_money);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Another number drops the face value chosen for the first one.
        type(topUp, R.id.et_phone_recharge_write_no, "13912345678");
        type(topUp, R.id.et_phone_recharge_write_no_confrim, "13912345678");
        waitFor(textIs(topUp, R.id.prs_tv_phone_belong, "上海移动"));
        // The amount field is empty after the number changes, which the next press relies on to be
        // refused.
        assertEquals("", text(topUp, R.id.tv_phone_recharge_select_amt));
        type(topUp, R.id.et_phone_pwd, PAY_PASSWORD);
        click(topUp, R.id.btn_phone_recharge_write_next_step);
        waitForToast("请选择充值面额");
        click(topUp, R.id.tv_phone_recharge_write_money);
        // The second face value again, now for the second number; it shows as 49.75.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("￥49.75", text(topUp, R.id.tv_phone_recharge_select_amt));

        // A wrong pay password is refused before the right one pays.
        type(topUp, R.id.et_phone_pwd, "pay999");
        click(topUp, R.id.btn_phone_recharge_write_next_step);
        waitForToast("支付密码错误");
        type(topUp, R.id.et_phone_pwd, PAY_PASSWORD);
        click(topUp, R.id.btn_phone_recharge_write_next_step);
        // 100.00 − 49.75 = 50.25 left; the newest phone top-up record is read through the records
        // entry tv4.
        Map<String, Object> record = paidFromBalance(user, "50.25", R.id.tv4);
        assertEquals("13912345678", record.get("MAJORNO"));
        assertEquals("49.75", record.get("TXAMT"));
    }

    @Test
    public void aWaterBillIsFoundAndPaidFromTheBalance() throws Exception {
        State.User user = loggedInUser("200.00");
        tapGrid(home(), 6);
        click(openNext(PublicPaymentActivity.class), R.id.water_electric_btn_water);
        final PublicPaymentSearch search = openNext(PublicPaymentSearch.class);
        // The province list loads in the background and the province dialog has nothing to show
        // until provinceNames is set.
        waitFor(() -> field(search, "provinceNames") != null);
        click(search, R.id.public_pay_tv_Province);
        // The first province fills the company field with the water company checked next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(textIs(search, R.id.public_pay_tv_company, "北京市自来水集团"));
        click(search, R.id.public_payment_btn_next);
        // Pressing next with no account number is refused first.
        waitForToast("请输入缴费账号");
        type(search, R.id.public_pay_account, "1100200301");
        click(search, R.id.public_payment_btn_next);

        PublicPaymentPay pay = openNext(PublicPaymentPay.class);
        // The bill found for account 1100200301 is 87.50.
        assertEquals("87.50 元", text(pay, R.id.pay_actl_amt));
        type(pay, R.id.et_pay_pwd, PAY_PASSWORD);
        click(pay, R.id.public_payment_btn_pay);
        // 200.00 − 87.50 = 112.50 left; the record is read through the water entry.
        Map<String, Object> record = paidFromBalance(user, "112.50", R.id.shuifei);
        assertEquals("1100200301", record.get("MAJORNO"));
        assertEquals("北京市自来水集团缴费", record.get("PRDNAME"));
    }

    @Test
    public void aWeixinCollectionFromTheGridCreditsTheBalanceOncePaid() throws Exception {
        State.User user = loggedInUser("10.00");
        tapGrid(home(), 1);
        WeixinAmountActivity amount = openNext(WeixinAmountActivity.class);
        // The settlement labels load in the background; rb1 is clicked only once its text shows.
        waitFor(textIs(amount, R.id.rb1, "T+0 当日到账"));
        click(amount, R.id.explain);
        // The explanation link starts ExplainActivity, which the test checks without opening it.
        assertStarted(ExplainActivity.class);
        type(amount, R.id.et_account_recharge_money, "0.5");
        click(amount, R.id.rb1);
        click(amount, R.id.vconfirmnext);
        // 0.5 is under the 1 yuan minimum, so it is refused; 120 is then confirmed with rb1 still
        // chosen.
        waitForToast("金额格式不正确且至少1元");
        type(amount, R.id.et_account_recharge_money, "120");
        click(amount, R.id.vconfirmnext);
        // rb1 sends TXNTYPE 02 for 120.00.
        payByWeixin(startedNext(), "02", "120.00");
        // 10.00 + 120.00 = 130.00 available.
        assertBalance(user, "130.00");
        // The collection leaves exactly one PAGEFLAGS 4 order.
        assertEquals(1, Ledger.orders(state(), user, "PAGEFLAGS", "4").size());
    }

    @Test
    public void aWeixinCollectionCanBeChosenOnTheRechargeScreen() throws Exception {
        State.User user = loggedInUser("0.00");
        tapGrid(home(), 0);
        AccountRechargeActivity recharge = openNext(AccountRechargeActivity.class);
        waitFor(textIs(recharge, R.id.rb2, "T+1 隔日到账"));
        type(recharge, R.id.et_account_recharge_money, "80");
        // rb2 is chosen, and payByWeixin below must see TXNTYPE 01.
        click(recharge, R.id.rb2);
        // Every view in the pager with the vpaytext id and the WeChat label is clicked.
        for (View pay : views(recharge.findViewById(R.id.viewpager))) {
            if (pay.getId() == R.id.vpaytext && "微信支付".equals(((TextView) pay).getText().toString())) {
                pay.performClick();
            }
        }
        payByWeixin(startedNext(), "01", "80.00");
        // After the collection, 80.00 is the available balance.
        assertBalance(user, "80.00");
    }

    @Test
    public void thePayCodeCarriesThePhoneAndTheAmountSet() throws Exception {
        State.User user = loggedInUser("0.00");
        MenuActivity menu = home();
        click(menu, R.id.sao_yi_sao);
        // The scan button starts the capture screen; the test checks only that it was started.
        assertStarted(MipcaActivityCapture.class);
        click(menu, R.id.fu_kuan_ma);
        FuKuanMaActivity code = openNext(FuKuanMaActivity.class);
        // Before an amount is set, the QR text is the user's phone alone.
        assertEquals(user.phone, qrText(code.findViewById(R.id.fkm_tv_pic)));

        click(code, R.id.fkm_tv_set_txamt);
        // The amount screen is opened with the very intent the pay-code screen started for a
        // result, so the result can be matched back to it.
        Intent setAmount = shadowOf(code).getNextStartedActivityForResult().intent;
        SetFuKuanTxamtActivity set = open(SetFuKuanTxamtActivity.class, setAmount);
        type(set, R.id.sfkt_et_txamt, "0");
        click(set, R.id.sfkt_btn_next);
        // An amount of 0 is refused; the screen asks for at least 1 yuan.
        waitForToast("请输入正确的转换金额,至少1元");
        type(set, R.id.sfkt_et_txamt, "50");
        click(set, R.id.sfkt_btn_next);
        // A valid amount finishes the amount screen with its result.
        assertTrue(set.isFinishing());
        // The amount screen's result is passed back by hand to the pay-code screen, which then
        // shows the amount and redraws the code.
        shadowOf(code).receiveResult(setAmount, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertEquals("金额：50元", text(code, R.id.fkm_tv_txamt));
        // The amount is appended straight after the phone in the QR text, with no separator.
        assertEquals(user.phone + "50", qrText(code.findViewById(R.id.fkm_tv_pic)));
    }

    @Test
    public void theGridSendsUsersOnlyWhereTheirStatusesAllow() throws Exception {
        State.User user = loggedInUser("0.00");
        // The statuses are changed on the logged-in user's fields after login; they build up, so
        // each later tile is tapped with the earlier changes still in place.
        user.fields.put("WEIXIN_STATUS", "0");
        MenuActivity menu = home();
        tapGrid(menu, 1);
        waitForToast("请联系客服并开通微信支付");
        user.fields.put("USR_STATUS", "1");
        tapGrid(menu, 0);
        waitForToast("用户认证审核中");
        user.fields.remove("TERMTYPE");
        tapGrid(menu, 2);
        waitForToast("请先进行实名认证、刷卡头绑定的操作");
        // Besides the toast, the missing TERMTYPE sends the user to AuthenticationActivity.
        assertStarted(AuthenticationActivity.class);
    }

    /** Shows the WeChat QR of the order WeixinPayActivity places, leaves it and checks the payment. */
    private static void payByWeixin(Intent started, String txnType, String amount) {
        // The started intent must target WeixinPayActivity and carry the TXNTYPE the amount screen
        // chose.
        assertEquals(WeixinPayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(txnType, started.getStringExtra("TXNTYPE"));
        WeixinPayActivity pay = open(WeixinPayActivity.class, started);
        final ImageView qr = (ImageView) pay.findViewById(R.id.img_ewm);
        // The QR image loads in the background; the back button is pressed only once it is drawn.
        waitFor(() -> qr.getDrawable() != null);
        click(pay, R.id.ar_tv_back);
        // Leaving the QR screen makes the app check the order; the toast names the amount credited
        // to the balance.
        waitForToast("收款成功，" + amount + "元已存入账户余额");
    }

    /** A verified user with a bound reader, WeChat collection, a pay password and this balance, logged in. */
    private static State.User loggedInUser(String available) throws Exception {
        // USR_STATUS 2, TERMTYPE 08 and WEIXIN_STATUS 1 are the values the grid checks in
        // theGridSendsUsersOnlyWhereTheirStatusesAllow; that test changes them to get each
        // refusal.
        State.User user = loggedIn(PAY_PASSWORD, available, "USR_STATUS", "2", "TERMTYPE", "08", "TERMNAME", "蓝牙刷卡器",
                "WEIXIN_STATUS", "1");
        // The activities started during login are dropped, so openNext and startedNext see only
        // those the test itself starts.
        shadowOf(app()).clearNextStartedActivities();
        return user;
    }

    private static void assertBalance(State.User user, String available) {
        // BigDecimal.equals compares scale too, so "400.00" matches 400.00 but would not match
        // 400.0.
        assertEquals(new BigDecimal(available), Ledger.balance(user, Ledger.AVAILABLE));
    }

    /** After a payment: the result page, the balance left and the newest row of RecordDetailChoose's entry. */
    private static Map<String, Object> paidFromBalance(State.User user, String left, int recordsEntry) {
        openNext(ShowMsgActivity.class);
        assertBalance(user, left);
        // RecordDetailChoose is opened directly and the given entry leads to
        // PublicPaymentRecordActivity.
        click(open(RecordDetailChoose.class), recordsEntry);
        return firstRecord(openNext(PublicPaymentRecordActivity.class), R.id.lv_public_pay_record);
    }

    private static Map<String, Object> firstRecord(Activity list, int listId) {
        final AdapterView<?> rows = (AdapterView<?>) list.findViewById(listId);
        // Rows load in the background; row 0 is read only once the adapter holds more than one
        // item.
        waitFor(() -> rows.getAdapter().getCount() > 1);
        return row(rows, 0);
    }

    /** A field of the screen that shows nothing until the user taps (a list loaded in the background). */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the screen's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text of the QR code drawn as the view's background (transparent pixels read as white). */
    private static String qrText(View view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        // One ARGB int per pixel, row after row, as getPixels fills it with a stride of the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // The top byte is alpha; a pixel with alpha 0 is turned into opaque white so the
            // binarizer reads it as light background rather than black.
            pixels[i] = (pixels[i] >>> 24) == 0 ? 0xFFFFFFFF : pixels[i];
        }
        // The PURE_BARCODE hint fits a bitmap that holds only the code; a decode failure throws
        // and fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
