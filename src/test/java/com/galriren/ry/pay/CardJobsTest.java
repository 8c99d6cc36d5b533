/*
 * Runs each bank-card job through every reader screen the app opens for the bound reader type.
 * boundUser writes the reader fields into the gateway user and logs in. tapGrid on the home grid
 * then starts the job, and a Reader plays the user's part on whatever screen is started. The
 * reader serial and card mode are passed as system properties: setUp or the chip-mode tests set
 * them, and tearDown clears them. The paired devices come from the shadow Bluetooth adapter.
 * balance, transfer and pay compare the bank balances read through bankBalance and the Ledger
 * records before and after each job.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.bankBalance;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.dialogView;
import static com.galriren.ry.pay.AccountDriver.home;
import static com.galriren.ry.pay.AccountDriver.openStarted;
import static com.galriren.ry.pay.AccountDriver.pick;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.tapGrid;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.textStarts;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.CardReaderJobsTest.PLUGGED;
import static com.galriren.ry.pay.CardReaderJobsTest.WISEPAD_L04;
import static com.galriren.ry.pay.CardReaderJobsTest.press;
import static com.galriren.ry.pay.CardReaderJobsTest.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.CardReaderJobsTest.Reader;
import com.galriren.ry.pay.activitys.AccountTransferActivity;
import com.galriren.ry.pay.activitys.AccountTransferConfirmActivity;
import com.galriren.ry.pay.activitys.ChooseActivity;
import com.galriren.ry.pay.activitys.ChoosePayActivity;
import com.galriren.ry.pay.activitys.CreditAccountRechargeActivity;
import com.galriren.ry.pay.activitys.CreditAccountRechargeActivityThreeStep;
import com.galriren.ry.pay.activitys.CreditAccountRechargeActivityTwoStep;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.mobilepos.AiShuaBluetoothActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.NewLandPayActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByBBPOSActivity;
import com.galriren.ry.pay.mobilepos.Pos05Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosX05Activity;
import com.galriren.ry.pay.mobilepos.PosX0A;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.ry.pay.service.BalanceQueryResult;
import com.galriren.ry.pay.service.PayByCardActivity;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.Cards;
import gateway.Ledger;
import gateway.State;

/**
 * The bank-card jobs done with the bound reader: balance query, transfer to a bank card,
 * credit-card repayment and phone top-up by card, through each reader screen the app routes them to.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    /** The serial every reader stand-in reports here, and the one the user has bound. */
    private static final String SERIAL = "6600112233445566";
    /** The test bank's card the reader stand-ins read. */
    private static final String CARD = "6222020200112233445";
    /** The test bank's cards that transfers (李四's) and repayments (王五's credit card) go to. */
    private static final String LISI = "6228480012345678901";
    /**
     * WANGWU is the credit card that a repayment goes to; LISI is the target for a plain transfer.
     */
    private static final String WANGWU = "6225880123456789";

    @Before
    public void setUp() {
        // The adapter is enabled before any screen opens, so the Bluetooth reader screens can list
        // the bonded devices and search.
        shadowOf(CardReaderJobsTest.adapter()).setEnabled(true);
        // The Bluetooth readers the phone was paired with earlier (the QPOS and BBPOS X04 screens list them).
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        // Each pair is a device name and its address. QPOS_BLUETOOTH picks the first by its
        // address, and WISEPAD_X04 picks the second by its name.
        for (String[] reader : new String[][] {{"QPOS-SIM", "00:0E:0E:00:00:08"}, {"M368-SIM", "00:0B:CE:00:00:01"}}) {
            BluetoothDevice device = CardReaderJobsTest.adapter().getRemoteDevice(reader[1]);
            shadowOf(device).setName(reader[0]);
            paired.add(device);
        }
        shadowOf(CardReaderJobsTest.adapter()).setBondedDevices(paired);
        // boundUser stores the first 12 characters of this serial as TER_ACTION.
        System.setProperty("reader.serial", SERIAL);
    }

    @After
    public void tearDown() {
        // Both properties are cleared after every test, so the chip mode set by an X08 test does
        // not carry over into a later test.
        for (String property : new String[] {"reader.serial", "reader.card.mode"}) {
            System.clearProperty(property);
        }
    }

    @Test
    public void balanceBbposAudio03() throws Exception {
        // The type code is what makes the app choose the screen. balance opens the started screen
        // as the class passed here, so each test fixes the screen its type leads to.
        balance("03", PayByBBPOSActivity.class,
                press(0, R.id.pbec_btn_pay_by_card_brush));
    }

    @Test
    public void balanceElvotroAudio05() throws Exception {
        balance("05", Pos05Activity.class, PLUGGED);
    }

    @Test
    public void balanceNewlandAudio06() throws Exception {
        balance("06", NewLandPayActivity.class, press(0, R.id.pbnla_btn_get_csn));
    }

    @Test
    public void balanceLandiAudio07() throws Exception {
        balance("07", Pos07Activity.class, PLUGGED);
    }

    @Test
    public void balanceQposAudio08() throws Exception {
        balance("08", POS08Activity.class, QPOS_PIN);
    }

    @Test
    public void balanceElvotroBluetoothL01() throws Exception {
        // For L01 a balance query goes to BluetoothActivity, but a transfer goes to
        // AiShuaBluetoothActivity. The screen depends on the job as well as on the reader type.
        balance("L01", BluetoothActivity.class, ELVOTRO_L01);
    }

    @Test
    public void balanceBbposBluetoothL04() throws Exception {
        balance("L04", BBPOSBlueToothActivity.class, WISEPAD_L04);
    }

    @Test
    public void balanceBbposBluetoothX04() throws Exception {
        // X04 and L04 lead to different screens and need different user steps: WISEPAD_X04
        // connects through a dialog, while WISEPAD_L04 comes from CardReaderJobsTest.
        balance("X04", BBPOSBlueActivity.class, WISEPAD_X04);
    }

    @Test
    public void balanceElvotroBluetoothX05() throws Exception {
        balance("X05", PosX05Activity.class, ELVOTRO_X05);
    }

    @Test
    public void balanceQposBluetoothL08() throws Exception {
        balance("L08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    @Test
    public void balanceQposBluetoothX08() throws Exception {
        // X08 shares its screen with L08. Only the chip mode differs, and QPOS_BLUETOOTH responds
        // to it by pressing the confirm button in the dialog before the PIN.
        System.setProperty("reader.card.mode", "chip");
        balance("X08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    @Test
    public void balanceIcardpayBluetoothX0A() throws Exception {
        balance("X0A", PosX0A.class, ICARDPAY_X0A);
    }

    @Test
    public void transferBbposAudio03() throws Exception {
        // Each transfer test has a repay twin that differs only in the first argument. That flag
        // switches the grid item, the target card and the QUERYTYPE that is checked.
        transfer(false, "03", PayByBBPOSActivity.class, press(0, R.id.pbec_btn_pay_by_card_brush));
    }

    @Test
    public void repayBbposAudio03() throws Exception {
        transfer(true, "03", PayByBBPOSActivity.class, press(0, R.id.pbec_btn_pay_by_card_brush));
    }

    @Test
    public void transferNewlandAudio06() throws Exception {
        transfer(false, "06", NewLandPayActivity.class, press(0, R.id.pbnla_btn_get_csn));
    }

    @Test
    public void repayNewlandAudio06() throws Exception {
        transfer(true, "06", NewLandPayActivity.class, press(0, R.id.pbnla_btn_get_csn));
    }

    @Test
    public void transferLandiAudio07() throws Exception {
        transfer(false, "07", Pos07Activity.class, PLUGGED);
    }

    @Test
    public void repayLandiAudio07() throws Exception {
        transfer(true, "07", Pos07Activity.class, PLUGGED);
    }

    @Test
    public void transferElvotroBluetoothL01() throws Exception {
        transfer(false, "L01", AiShuaBluetoothActivity.class, ELVOTRO_L01);
    }

    @Test
    public void repayElvotroBluetoothL01() throws Exception {
        transfer(true, "L01", AiShuaBluetoothActivity.class, ELVOTRO_L01);
    }

    @Test
    public void transferQposBluetoothL08() throws Exception {
        transfer(false, "L08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    @Test
    public void repayQposBluetoothL08() throws Exception {
        transfer(true, "L08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    @Test
    public void transferQposBluetoothX08() throws Exception {
        System.setProperty("reader.card.mode", "chip");
        transfer(false, "X08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    @Test
    public void repayQposBluetoothX08() throws Exception {
        System.setProperty("reader.card.mode", "chip");
        transfer(true, "X08", QPOSBluetoothActivity.class, QPOS_BLUETOOTH);
    }

    /**
     * Phone top-up paid by card (home grid item 3, 刷卡支付 with card_type1 ticked): the number
     * typed twice and a face value chosen, the card swiped on the Elvotro audio reader, signed,
     * photographed and confirmed with its PIN. The card pays the price, the wallet stays as it
     * was and the top-up is among 511010's records.
     */
    @Test
    public void phoneTopUpByCardElvotroAudio() throws Exception {
        State.User user = boundUser("05");
        BigDecimal card = bankBalance(CARD);
        tapGrid(home(), 3);
        PhoneRechargeSelectActivity phone = openStarted(PhoneRechargeSelectActivity.class);
        type(phone, R.id.et_phone_recharge_write_no, "13912345678");
        type(phone, R.id.et_phone_recharge_write_no_confrim, "13912345678");
        waitFor(textIs(phone, R.id.prs_tv_phone_belong, "上海移动"));
        click(phone, R.id.tv_phone_recharge_write_money);
        // Item 1 of the face-value dialog is the value whose card price is 49.75. The reader
        // payment below and the balance check both use that price.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(phone, R.id.pay_by_card);
        click(phone, R.id.card_type1);
        click(phone, R.id.btn_phone_recharge_write_next_step);
        click(openStarted(PayByCardActivity.class), R.id.pbc_btn_pay_by_card_brush);
        // CardReaderJobsTest.pay finishes the card payment with PIN 123456 and returns the result
        // code. "000000" means the payment went through.
        assertEquals("000000", CardReaderJobsTest.pay("49.75", "123456"));

        // Only the price leaves the card; no fee is taken on a top-up. The wallet's CASH balance
        // stays at 0.00.
        assertEquals(card.subtract(new BigDecimal("49.75")), bankBalance(CARD));
        assertEquals("0.00", Ledger.balance(user, "CASH").toPlainString());
        // The records are filtered by LIST 511010 and BUSITYPE 1. Exactly one record must exist,
        // and its MAJORNO must be the phone number that was topped up.
        List<Map<String, String>> topUps = Ledger.orders(state(), user, "LIST", "511010", "BUSITYPE", "1");
        assertEquals(1, topUps.size());
        assertEquals("13912345678", topUps.get(0).get("MAJORNO"));
    }

    /** The PIN typed on the confirm screen is wrong: the transfer is refused (199999) and no money moves. */
    @Test
    public void wrongPinIsRefused() throws Exception {
        State.User user = boundUser("06");
        BigDecimal card = bankBalance(CARD);
        BigDecimal target = bankBalance(LISI);
        // PIN "000000" differs from 123456, which the other tests use. pay therefore takes its
        // toast branch and returns 199999.
        assertEquals("199999", pay(false, NewLandPayActivity.class, press(0, R.id.pbnla_btn_get_csn), LISI, "000000"));
        // QUERYTYPE "0" lists transfers, and the list must be empty. Both card balances must also
        // be unchanged.
        assertTrue(Ledger.orders(state(), user, "QUERYTYPE", "0").isEmpty());
        assertEquals(card, bankBalance(CARD));
        assertEquals(target, bankBalance(LISI));
    }

    // ---- the readers, as the user works them on the screens ----

    /** The QPOS audio reader asks for the PIN in the screen's dialog. */
    static final Reader QPOS_PIN = new Reader() {
        public void work(Activity screen, boolean bind) {
            typePin("123456");
        }
    };

    /** The QPOS Bluetooth reader, paired earlier and picked from the screen's list; the PIN typed in its dialog. */
    static final Reader QPOS_BLUETOOTH = new Reader() {
        public void work(Activity screen, boolean bind) {
            // The device is picked by its paired address. In chip mode the screen first shows a
            // dialog whose confirm button must be pressed before the PIN can be typed.
            pick((ListView) screen.findViewById(R.id.lv_device), "00:0E:0E:00:00:08");
            if ("chip".equals(System.getProperty("reader.card.mode"))) {
                dialogView(R.id.confirmButton).performClick();
            }
            typePin("123456");
        }
    };

    /** The Elvotro Bluetooth reader (L01), found by a search from its screen. */
    static final Reader ELVOTRO_L01 = new Reader() {
        public void work(Activity screen, boolean bind) {
            click(screen, R.id.bta_btn_search);
            // The device list fills only after the search button is pressed. The device is then
            // picked by its name.
            pick((ListView) screen.findViewById(R.id.bta_lv), "BT-POS-SIM");
        }
    };

    /** The Elvotro Bluetooth reader I21 (X05): searched for again once the screen's own search ended. */
    static final Reader ELVOTRO_X05 = new Reader() {
        public void work(Activity screen, boolean bind) {
            // The second search starts only after the hint begins with 搜索结束. The device is picked
            // from the list that second search fills.
            waitFor(textStarts(screen, R.id.hint_message, "搜索结束"));
            click(screen, R.id.search_device);
            pick((ListView) screen.findViewById(R.id.device_lv), "BT-POS-SIM");
        }
    };

    /** The iCardPay Bluetooth reader (X0A): its screen searches at once. */
    static final Reader ICARDPAY_X0A = new Reader() {
        public void work(Activity screen, boolean bind) {
            pick((ListView) screen.findViewById(R.id.device_lv), "");
        }
    };

    /** The BBPOS Bluetooth reader M368 (X04), paired earlier and connected from its screen. */
    static final Reader WISEPAD_X04 = new Reader() {
        public void work(Activity screen, boolean bind) {
            // Pressing connect opens a dialog that lists the bonded devices from setUp. The test
            // picks M368-SIM there, waits for the 连接成功 message, and only then presses the
            // operation button.
            click(screen, R.id.pbbbt_btn_connection);
            pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bbtd_lv1), "M368-SIM");
            waitFor(textStarts(screen, R.id.pbbt_tv_msg, "连接成功"));
            click(screen, R.id.pbbbt_btn_opt);
        }
    };

    // ---- the shared flow ----

    /** A verified user, with the reader of this type bound in the gateway, logged in. */
    static State.User boundUser(String type) throws Exception {
        // The password "abc123" given here is the one used to log in below.
        State.User user = AccountDriver.newUser("abc123");
        // For example, if the phone ends in 0001, the name becomes 持卡人0001.
        user.fields.put("USERNAME", "持卡人" + user.phone.substring(7));
        user.fields.put("USR_STATUS", "2");
        user.fields.put("BANK_FLAG", "1");
        // This is the first 12 characters of SERIAL, which is 660011223344.
        user.fields.put("TER_ACTION", SERIAL.substring(0, 12));
        // TERMTYPE is the value the tests vary, and it decides which reader screen a job opens.
        user.fields.put("TERMTYPE", type);
        user.fields.put("TERMNAME", "刷卡器" + type);
        AccountDriver.logIn(user.phone, "abc123");
        return user;
    }

    /**
     * Home grid item 5 (余额查询) through the reader screen to BalanceQueryActivity, the PIN typed
     * where the reader took none: the result screen shows the test card's balance, which stays.
     */
    static void balance(String type, Class<? extends Activity> screen, Reader reader) throws Exception {
        boundUser(type);
        BigDecimal card = bankBalance(CARD);
        tapGrid(home(), 5);
        // bind is passed as false, because these jobs use a reader that is already bound rather
        // than binding one.
        reader.work(openStarted(screen), false);
        final BalanceQueryActivity query = openStarted(BalanceQueryActivity.class);
        // The card number fills in after the reader reports the card. The PIN field cannot be
        // checked until the number is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) query.findViewById(R.id.bq_tv_bank_no)).getText().length() > 0;
            }
        });
        if (query.findViewById(R.id.bq_ll_pwd).getVisibility() == View.VISIBLE) {
            type(query, R.id.et_balance_query_card_pwd, "123456");
        }
        click(query, R.id.btn_balance_query_confirm);
        // The expected text uses BigDecimal.toString of the card balance. For example, 1000.00
        // gives 可用余额1000.00元, so the scale bankBalance returns must match the screen's format.
        assertEquals("可用余额" + card + "元", startedNext(BalanceQueryResult.class).getStringExtra("BALINF"));
        // A balance query must not move any money.
        assertEquals(card, bankBalance(CARD));
    }

    /**
     * A transfer (home grid item 2, 转账汇款, to 李四's card) or a credit-card repayment (item 4, to
     * 王五's card) of 100 yuan, paid by swiping the test card on the bound reader: the amount and the
     * quoted fee leave the test card, the amount reaches the target card, the wallet accounts stay
     * as they were and the order is recorded for 511015.
     */
    static void transfer(boolean repay, String type, Class<? extends Activity> screen, Reader reader) throws Exception {
        State.User user = boundUser(type);
        String target = repay ? WANGWU : LISI;
        BigDecimal card = bankBalance(CARD);
        BigDecimal targetBefore = bankBalance(target);
        assertEquals("000000", pay(repay, screen, reader, target, "123456"));
        // QUERYTYPE "1" lists repayments and "0" lists transfers. The job just run must be the
        // only record of its kind.
        List<Map<String, String>> orders = Ledger.orders(state(), user,
                "QUERYTYPE", repay ? "1" : "0");
        assertEquals(1, orders.size());
        Map<String, String> order = orders.get(0);
        assertEquals("100.00", order.get("ORDAMT"));
        assertEquals(CARD, order.get("BANKPAYACNO"));
        assertEquals(target, order.get("TGETACCNO"));
        // The fee is read back from the order, not calculated here. For example, a card holding
        // 1000.00 with FEE 5.00 must end at 895.00. assertEquals on BigDecimal compares scale as
        // well, so 895.0 would fail the check.
        assertEquals(card.subtract(new BigDecimal("100.00")).subtract(new BigDecimal(order.get("FEE"))),
                bankBalance(CARD));
        // The target card gains exactly the amount sent; the fee does not reach it.
        assertEquals(targetBefore.add(new BigDecimal("100.00")), bankBalance(target));
        // The wallet is not involved in this job, so CASH is still 0.00.
        assertEquals("0.00", Ledger.balance(user, "CASH").toPlainString());
    }

    /** The flow of transfer up to the confirm screen's reply: its code (199999 also where only a toast tells it). */
    static String pay(boolean repay, Class<? extends Activity> screen, Reader reader, String target,
            String pin) throws Exception {
        if (repay) {
            tapGrid(home(), 4);
            // A repayment goes through two screens, one for the card number entered twice with the
            // holder name and one for the amount, before it reaches the shared order screen.
            CreditAccountRechargeActivity card = openStarted(CreditAccountRechargeActivity.class);
            type(card, R.id.car_et_cardno, target);
            type(card, R.id.car_et_cardno2, target);
            type(card, R.id.car_et_holder_name, "王五");
            click(card, R.id.car_btn_next_step);
            CreditAccountRechargeActivityTwoStep amount = openStarted(CreditAccountRechargeActivityTwoStep.class);
            type(amount, R.id.carts_et_account, "100.00");
            click(amount, R.id.carts_btn_next_step);
        } else {
            tapGrid(home(), 2);
            // ca_view1 is the choice on ChooseActivity that opens the transfer form.
            click(openStarted(ChooseActivity.class), R.id.ca_view1);
            AccountTransferActivity form = openStarted(AccountTransferActivity.class);
            type(form, R.id.ata_et_bank_no, target);
            type(form, R.id.ata_et_bank_no2, target);
            type(form, R.id.ata_et_holder_name, "李四");
            type(form, R.id.ata_et_account, "100.00");
            click(form, R.id.ata_view_choose);
            ChoosePayActivity methods = openStarted(ChoosePayActivity.class);
            // cpa_view3 is the pay-by-card method. Robolectric does not return the chooser's
            // result to the form, so the test hands the request intent, result code and data back
            // by hand.
            click(methods, R.id.cpa_view3);
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                    shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
            click(form, R.id.ata_btn_next_step);
        }
        CreditAccountRechargeActivityThreeStep order = openStarted(CreditAccountRechargeActivityThreeStep.class);
        // The test waits until the fee quote is shown before going on. transfer later checks that
        // same fee through the order's FEE field.
        waitFor(textStarts(order, R.id.carts_tv_poundage, "手续费"));
        click(order, R.id.carts_btn_next_step);
        reader.work(openStarted(screen), false);

        SignUploadActivity sign = openStarted(SignUploadActivity.class);
        // The signature pad is the first child of the frame. A down at (10,10), a move to (60,40)
        // after 50 ms and an up at (90,60) after 90 ms draw one stroke, so a signature exists
        // before ok is pressed.
        View pad = ((FrameLayout) sign.findViewById(R.id.tablet_view)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, 90, 60, 0));
        click(sign, R.id.btn_upload_sign_ok);

        AccountTransferConfirmActivity confirm = openStarted(AccountTransferConfirmActivity.class);
        type(confirm, R.id.atca_et_repay_holder_name, "张三");
        type(confirm, R.id.atca_et_repay_holder_ID, AccountDriver.ID_NUMBER);
        type(confirm, R.id.atca_et_phone, "13800000001");
        // The PIN field shows only for readers that did not take the PIN themselves. Otherwise the
        // pin argument is not used.
        if (confirm.findViewById(R.id.atca_ll_pwd).getVisibility() == View.VISIBLE) {
            type(confirm, R.id.atca_et_repay_pwd, pin);
        }
        click(confirm, R.id.account_transfer_confirm_pay);
        // The wait ends on either outcome: the wrong-password toast, or any activity started next.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "密码输入错误".equals(ShadowToast.getTextOfLatestToast()) || shadowOf(AccountDriver.app()).peekNextStartedActivity() != null;
            }
        });
        // The toast means the PIN was refused, which is reported as 199999. Otherwise the code
        // comes from the ShowMsgActivity that was started.
        return "密码输入错误".equals(ShadowToast.getTextOfLatestToast()) ? "199999"
                : startedNext(ShowMsgActivity.class).getStringExtra("code");
    }
}
