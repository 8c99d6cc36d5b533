/*
 * Binds each card-reader type code and then recharges 100.00 by card through that reader's
 * screens, checking what the gateway recorded. Each test hands job a type code, the reader screen
 * class, a Reader with that screen's own steps, and whether the recharge starts from the home grid
 * or the account tab. job runs verifiedUser, bind and recharge (which ends in pay) in that order,
 * then checks the order, fee and balances through Ledger. A Reader's work runs twice per job,
 * first with bind true inside bind and then with false inside recharge, so screen steps that
 * differ between the passes branch on that flag. Bluetooth is switched on and the DC swiper static
 * cleared before each test, and the reader system properties are cleared after it.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.accountTab;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.bankBalance;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.dialogView;
import static com.galriren.ry.pay.AccountDriver.home;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.loggedIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openStarted;
import static com.galriren.ry.pay.AccountDriver.pick;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.stroke;
import static com.galriren.ry.pay.AccountDriver.takePhoto;
import static com.galriren.ry.pay.AccountDriver.tapGrid;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.textStarts;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFilled;
import static com.galriren.ry.pay.VerifyDriver.CARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.UploadPhotoActivity;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.bank.CashRechargeActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.DeviceListActivity;
import com.galriren.ry.pay.mobilepos.I21BluetoothActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.ry.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.ry.pay.mobilepos.Pos06Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosL02Activity;
import com.galriren.ry.pay.mobilepos.PosL09Activity;
import com.galriren.ry.pay.mobilepos.PosX07Activity;
import com.galriren.ry.pay.mobilepos.PosX0A;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.ry.pay.mobilepos.dc.DCTransSwiperActivity;
import com.galriren.ry.pay.service.PayByCardConfirmActivity;
import com.zaldalia.p27.lib.inter.DCSwiper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/**
 * Binding a card reader and recharging the account by swiping the test card on it, through the
 * screens of each reader family, against the gateway replacement and the reader stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderJobsTest {

    @Before
    public void switchBluetoothOn() throws Exception {
        // Without an enabled adapter in the shadow, the Bluetooth reader screens have nothing to
        // search or list.
        shadowOf(adapter()).setEnabled(true);
        // Must run before any DC screen opens, or the P84 test would reach the swiper built
        // against an earlier test's Application.
        forgetDcSwiper();
    }

    @After
    public void clearReaderProperties() {
        // wrongPinIsRefused and qposBluetoothX08 set these; clearing them keeps a later test in
        // the same JVM from starting with them.
        for (String property : new String[] {"reader.card.pin", "reader.card.mode"}) {
            System.clearProperty(property);
        }
    }

    @Test
    public void bbposAudio03() throws Exception {
        // With a payButton of 0, press clicks the brush button only while binding; the payment
        // pass clicks nothing.
        job("03", PayByEmvCardActivity.class, press(R.id.pbec_btn_pay_by_card_brush, 0), true);
    }

    @Test
    public void elvotroAudio05() throws Exception {
        // The same button is clicked on both passes, and the recharge starts from the account tab.
        job("05", PayByAiShuaRadioActivtiy.class, press(R.id.pbaec_btn_pay_by_card_brush, R.id.pbaec_btn_pay_by_card_brush),
                false);
    }

    @Test
    public void newlandAudio06() throws Exception {
        // PLUGGED does the same thing on both passes, so binding and paying both start from the
        // headset broadcast.
        job("06", Pos06Activity.class, PLUGGED, true);
    }

    @Test
    public void landiAudio07() throws Exception {
        job("07", Pos07Activity.class, PLUGGED, false);
    }

    @Test
    public void qposAudio08() throws Exception {
        // Binding needs no step here; on the payment pass the PIN dialog gets 123456, the same PIN
        // job passes to recharge.
        job("08", POS08Activity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                if (!bind) {
                    typePin("123456");
                }
            }
        }, true);
    }

    @Test
    public void elvotroBluetoothL01() throws Exception {
        // The screen's list must show a row with the text BT-POS-SIM after the search button is
        // pressed, on both passes.
        job("L01", BluetoothActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.bta_btn_search);
                pick((ListView) screen.findViewById(R.id.bta_lv), "BT-POS-SIM");
            }
        }, false);
    }

    @Test
    public void newlandBluetoothL02() throws Exception {
        job("L02", PosL02Activity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.search_device);
                // The ACTION_FOUND broadcast comes before the pick, so the list holds a row with
                // this address when pick looks for it.
                found("00:0D:0D:00:00:01");
                pick((ListView) screen.findViewById(R.id.device_lv), "00:0D:0D:00:00:01");
            }
        }, true);
    }

    @Test
    public void bbposBluetoothL04() throws Exception {
        // WISEPAD_L04 runs the same steps on both passes, so the reader is paired, connected and
        // started again for the payment.
        job("L04", BBPOSBlueToothActivity.class, WISEPAD_L04, false);
    }

    /** The PIN typed on the reader's keypad is wrong: the payment is refused (199999), nothing moves. */
    @Test
    public void wrongPinIsRefused() throws Exception {
        // Set before binding so it holds through both passes, and removed by clearReaderProperties
        // afterwards.
        System.setProperty("reader.card.pin", "000000");
        State.User user = verifiedUser();
        bind("L04", BBPOSBlueToothActivity.class, WISEPAD_L04);
        // Read after binding, so the comparison below covers only the refused payment.
        BigDecimal bank = bankBalance(CARD);
        assertEquals("199999", recharge(false, BBPOSBlueToothActivity.class, WISEPAD_L04, "100.00", "000000"));
        // PAGEFLAGS 4 is the query job uses to find the recharge order; an empty list means the
        // refusal left no order.
        assertTrue(Ledger.orders(state(), user, "PAGEFLAGS", "4").isEmpty());
        assertEquals(bank, bankBalance(CARD));
        // The cash balance is compared as a plain string, so it must come back with scale 2.
        assertEquals("0.00", Ledger.balance(user, "CASH").toPlainString());
    }

    /** The BBPOS Bluetooth reader with a keypad (L04), found by a scan and connected from its screen. */
    static final Reader WISEPAD_L04 = new Reader() {
        public void work(Activity screen, boolean bind) {
            // pair replaces the bonded set each time it runs, so calling it again on the payment
            // pass leaves the same single device.
            pair("WisePad-SIM", "00:0B:CE:00:00:01");
            click(screen, R.id.pbbbt_btn_connection);
            // The device is taken from the second list of the connection dialog (bbtd_lv2); the
            // X04 test uses the first (bbtd_lv1).
            pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bbtd_lv2), "WisePad-SIM");
            // The operation button is pressed only once the status text shows the connection
            // succeeded.
            waitFor(textStarts(screen, R.id.pbbt_tv_msg, "连接成功"));
            click(screen, R.id.pbbbt_btn_opt);
        }
    };

    @Test
    public void bbposBluetoothX04() throws Exception {
        // Paired once, before job, so the bonded device is there for both passes.
        pair("M368-SIM", "00:0B:CE:00:00:01");
        job("X04", BBPOSBlueActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.pbbbt_btn_connection);
                pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bbtd_lv1), "M368-SIM");
                // Binding stops at the pick; only the payment pass waits for the connection and
                // starts the operation.
                if (!bind) {
                    waitFor(textStarts(screen, R.id.pbbt_tv_msg, "连接成功"));
                    click(screen, R.id.pbbbt_btn_opt);
                }
            }
        }, true);
    }

    @Test
    public void qposBluetoothL08() throws Exception {
        // The QPOS screens list paired devices, so the reader is bonded before the screen opens.
        pair("QPOS-SIM", "00:0E:0E:00:00:08");
        job("L08", QPOSBluetoothActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                if (bind) {
                    click(screen, R.id.btnBT);
                    DeviceListActivity list = openStarted(DeviceListActivity.class);
                    pick((ListView) list.findViewById(R.id.paired_devices), "00:0E:0E:00:00:08");
                    // The screen started DeviceListActivity for a result; the test hands the
                    // list's result code and intent back with receiveResult so the screen gets the
                    // chosen address.
                    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                            shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
                } else {
                    typePin("123456");
                }
            }
        }, false);
    }

    @Test
    public void qposBluetoothX08() throws Exception {
        // Set for the whole test, both passes, and cleared after it.
        System.setProperty("reader.card.mode", "chip");
        pair("QPOS-SIM", "00:0E:0E:00:00:08");
        job("X08", QPOSBluetoothActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                if (bind) {
                    pick((ListView) screen.findViewById(R.id.lv_device), "00:0E:0E:00:00:08");
                } else {
                    // On the payment pass a confirm button in the open dialog is pressed before
                    // the PIN is typed.
                    dialogView(R.id.confirmButton).performClick();
                    typePin("123456");
                }
            }
        }, true);
    }

    @Test
    public void elvotroBluetoothX05() throws Exception {
        job("X05", I21BluetoothActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.search_device);
                pick((ListView) screen.findViewById(R.id.device_lv), "BT-POS-SIM");
            }
        }, false);
    }

    @Test
    public void cylalixBluetoothL09() throws Exception {
        job("L09", PosL09Activity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.btnBT);
                if (bind) {
                    // A device nearby that is no reader: connecting to it fails, and the scan runs again.
                    found("00:11:22:33:44:55");
                    // The second row of the dialog is the non-reader device found above.
                    shadowOf(latestDialog()).clickOnItem(1);
                    waitFor(textStarts(screen, R.id.statusEditText, "连接设备失败"));
                    click(screen, R.id.btnBT);
                    // The discovery-started broadcast follows the second search press, so the scan
                    // runs again before the first row is chosen.
                    screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                }
                // On the payment pass this is the only pick; the status then has to report a
                // successful connection before the trade button is pressed.
                shadowOf(latestDialog()).clickOnItem(0);
                waitFor(textStarts(screen, R.id.statusEditText, "连接设备成功"));
                click(screen, R.id.doTradeButton);
            }
        }, false);
    }

    @Test
    public void icardpayBluetoothX0A() throws Exception {
        job("X0A", PosX0A.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                // The device list is picked only while binding; the payment pass does nothing on
                // this screen.
                if (bind) {
                    pick((ListView) screen.findViewById(R.id.device_lv), "");
                }
            }
        }, true);
    }

    @Test
    public void landiBluetoothX07() throws Exception {
        job("X07", PosX07Activity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.search_device);
                pick((ListView) screen.findViewById(R.id.device_lv), "");
            }
        }, true);
    }

    @Test
    public void dcBluetoothP84() throws Exception {
        job("P84", DCTransSwiperActivity.class, new Reader() {
            public void work(Activity screen, boolean bind) {
                // Picked on both passes, with no search button pressed first.
                pick((ListView) screen.findViewById(R.id.devicemanager_listv), "");
            }
        }, true);
    }

    // ---- the driver ----

    /** What the test does on a reader screen to have it read the reader (bind) or the card (pay). */
    interface Reader {
        /**
         * Exceptions pass through job, bind and recharge and fail the test.
         */
        void work(Activity screen, boolean bind) throws Exception;
    }

    /** An audio reader plugged in while its screen shows: the screen starts on the headset broadcast. */
    static final Reader PLUGGED = new Reader() {
        public void work(Activity screen, boolean bind) {
            // The extra state 1 marks the headset as plugged in; the broadcast goes through the
            // Application so the open screen's receiver gets it.
            app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        }
    };

    /** Types the PIN into the screen's PIN dialog and confirms it. */
    static void typePin(String pin) {
        ((EditText) dialogView(R.id.pd_et_pin)).setText(pin);
        // The confirm is clicked only after the PIN text is set, so the dialog reads the typed
        // value.
        dialogView(R.id.pd_btn_confirm_button).performClick();
    }

    static BluetoothAdapter adapter() {
        // The same default adapter whose shadow switchBluetoothOn, found and pair change.
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Every test runs in a new Application; the DC reader's singleton of an earlier test holds the old one. */
    static void forgetDcSwiper() throws Exception {
        // Reflection reaches the private static holder of DCSwiper's single instance.
        Field instance = DCSwiper.class.getDeclaredField("ibCSwiper");
        instance.setAccessible(true);
        // A null target is used because the field is static; the next DC screen then builds a new
        // instance.
        instance.set(null, null);
    }

    /** A Bluetooth search reports the device at this address, as the platform does. */
    static void found(String address) {
        // getRemoteDevice gives the device object for the address, and the broadcast goes through
        // the Application so the open screen's receiver sees it.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter().getRemoteDevice(address)));
    }

    /** A reader paired with the phone earlier (the QPOS and BBPOS X04 screens list the paired ones). */
    static void pair(String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setBondedDevices replaces the whole bonded set, so the adapter reports just this one
        // device until the next pair.
        shadowOf(adapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
    }

    /** A reader the screen reads when the user presses a button (0: none) to bind or to pay. */
    static Reader press(final int bindButton, final int payButton) {
        return new Reader() {
            public void work(Activity screen, boolean bind) {
                // One Reader serves both passes, choosing its button by the bind flag.
                int button = bind ? bindButton : payButton;
                // A button id of 0 means that pass clicks nothing.
                if (button != 0) {
                    click(screen, button);
                }
            }
        };
    }

    /**
     * A new verified user logs in, binds the reader of this type code, recharges 100 yuan through
     * the home grid (AccountRechargeActivity, settlement T+0) or the account tab (CashRechargeActivity,
     * account recharge), and the order and balances show it.
     */
    static void job(String code, Class<? extends Activity> screen, Reader reader, boolean home) throws Exception {
        State.User user = verifiedUser();
        bind(code, screen, reader);
        // Binding must have stored the type code on the user as TERMTYPE.
        assertEquals(code, user.get("TERMTYPE"));
        assertTrue(user.get("TER_ACTION").length() > 0);
        // Read after binding, so the check at the end covers only this recharge.
        BigDecimal bank = bankBalance(CARD);
        String result = recharge(home, screen, reader, "100.00", "123456");
        // 000000 is the reply code of a payment that went through; wrongPinIsRefused expects
        // 199999 instead.
        assertEquals("000000", result);
        List<Map<String, String>> orders = Ledger.orders(state(), user, "PAGEFLAGS", "4");
        // Exactly one PAGEFLAGS 4 order: the recharge just made.
        assertEquals(1, orders.size());
        assertEquals("100.00", orders.get(0).get("ORDAMT"));
        // The order is paid from the test card CARD, the card whose bank balance is checked at the
        // end.
        assertEquals(CARD, orders.get(0).get("BANKPAYACNO"));
        // Reviewed and paid out when credited at once (T+0), else not yet, as the swipe records name them.
        boolean sameDay = "02".equals(orders.get(0).get("TXNTYPE"));
        // Only TXNTYPE 02 gives audit status 01 and liquidation status 02; any other type must
        // show 00 for both.
        assertEquals(sameDay ? "01" : "00", orders.get(0).get("TAUDITSTATUSCODE"));
        assertEquals(sameDay ? "02" : "00", orders.get(0).get("LIQSTATUS"));
        if (home) {
            // The settlement type and fee channel the screen chose: T+0 (02) is credited at once, the
            // others to the frozen (swipe) account, less the channel's fee.
            Map<String, String> channel = Gateway.ensureStarted().data().find("ratechannels", "CHANNELCODE",
                    orders.get(0).get("RATE_TYPE"));
            // For example, a RATE of 0.006 gives 100.00 × 0.006 = 0.60000, rounded half up to
            // scale 2 as 0.60.
            BigDecimal fee = new BigDecimal("100.00").multiply(new BigDecimal(channel.get("RATE"))).setScale(2, RoundingMode.HALF_UP);
            assertEquals(fee.toPlainString(), orders.get(0).get("FEE"));
            // assertEquals uses BigDecimal.equals, which compares scale, so the ledger balance
            // must come back with two decimals: 100.00 − 0.60 = 99.40, credited to the available
            // balance for T+0 and to the frozen one otherwise.
            assertEquals(new BigDecimal("100.00").subtract(fee),
                    Ledger.balance(user, "02".equals(orders.get(0).get("TXNTYPE")) ? Ledger.AVAILABLE : Ledger.FROZEN));
        } else {
            // Cash recharge: account recharge (04) on channel CHNEL05 (0.60 %).
            assertEquals("99.40", Ledger.balance(user, Ledger.FROZEN).toPlainString());
        }
        // The card is charged the full 100.00 whatever fee is taken from the credit.
        assertEquals(bank.subtract(new BigDecimal("100.00")), bankBalance(CARD));
    }

    /** A logged-in user whose real-name verification passed, with a name of its own (800222 finds users by name). */
    static State.User verifiedUser() throws Exception {
        // The password abc123 is newUser's only argument here; the rest of the user comes from the
        // driver.
        State.User user = newUser("abc123");
        // The name is built from the phone's characters from index 7 on, the last four for an
        // 11-digit number, so users get different names. USR_STATUS 2 and BANK_FLAG 1 are set as
        // the account fields.
        return loggedIn(user, null, null, "USERNAME", "持卡人" + user.phone.substring(7), "USR_STATUS", "2", "BANK_FLAG", "1");
    }

    /** AuthenticationActivity -> MobilePosType -> the reader screen in bind mode -> BoundMobilePos. */
    static void bind(String code, Class<? extends Activity> screen, Reader reader) throws Exception {
        AuthenticationActivity auth = open(AuthenticationActivity.class);
        // The status text must show no bound reader before the bind button is pressed.
        waitFor(textIs(auth, R.id.tv_bound_pos, "刷卡器未绑定"));
        click(auth, R.id.btn_bound_pos);
        MobilePosType types = openStarted(MobilePosType.class);
        GridView grid = (GridView) types.findViewById(R.id.main_grid_view);
        // The grid fills in the background, so it is searched only once waitUntilFilled returns.
        waitUntilFilled(grid);
        int position = -1;
        // A linear scan that stops at the first grid item whose ENM_DAT_OPT equals the type code;
        // non-Map items are skipped.
        for (int i = 0; i < grid.getAdapter().getCount() && position < 0; i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Map && code.equals(((Map<?, ?>) item).get("ENM_DAT_OPT"))) {
                position = i;
            }
        }
        // With no match, position stays −1 and the message names the missing code.
        assertTrue("no reader model " + code, position >= 0);
        // The item click passes a null view and uses the position as the id as well.
        grid.performItemClick(null, position, position);
        // The reader screen the grid started runs the binding pass of the Reader.
        reader.work(openStarted(screen), true);
        BoundMobilePos bound = openStarted(BoundMobilePos.class);
        click(bound, R.id.btn_bound);
        // The result page must carry reply code 000000 for the binding.
        assertEquals("000000", startedNext(ShowMsgActivity.class).getStringExtra("code"));
    }

    /**
     * The recharge from its entry through the reader screen, the signature, the photo and the
     * confirm screen; the reply code of the payment (800222).
     */
    static String recharge(boolean home, Class<? extends Activity> screen, Reader reader, String amount, String pin)
            throws Exception {
        Activity entry;
        if (home) {
            // Home: the first grid tile opens AccountRechargeActivity; otherwise the account tab's
            // recharge button opens CashRechargeActivity.
            tapGrid(home(), 0);
            entry = openStarted(AccountRechargeActivity.class);
        } else {
            click(accountTab(), R.id.recharge);
            entry = openStarted(CashRechargeActivity.class);
        }
        // A final copy of entry, because the wait lambda below cannot capture a variable that is
        // assigned more than once.
        final Activity form = entry;
        // The rate type loads in the background; the amount is typed only once the field is filled
        // and no longer shows the placeholder label.
        waitFor(() -> text(form, R.id.rate_type).length() > 0 && !"费率类型".equals(text(form, R.id.rate_type)));
        type(entry, R.id.et_account_recharge_money, amount);
        click(entry, R.id.btn_account_recharge_confirm);
        // The reader screen started by the confirm button runs the payment pass; its signature,
        // photo and confirm screens follow in pay.
        reader.work(openStarted(screen), false);
        return pay(amount, pin);
    }

    /** Signs, takes the photo and confirms; the reply code of 800222. */
    static String pay(String amount, String pin) throws Exception {
        UploadSignActivity sign = openStarted(UploadSignActivity.class);
        // The signature is drawn on the first child of the signature pad container.
        stroke(((ViewGroup) sign.findViewById(R.id.tablet_view)).getChildAt(0), 10, 10, 60, 40, 90, 60);
        click(sign, R.id.btn_upload_sign_ok);

        UploadPhotoActivity photo = openStarted(UploadPhotoActivity.class);
        takePhoto(photo, R.id.up_btn, 64, 48);
        click(photo, R.id.up_btn_next);

        PayByCardConfirmActivity confirm = openStarted(PayByCardConfirmActivity.class);
        type(confirm, R.id.tv_pay_order_show_order_phone, "13800000001");
        // The card password field is typed only when its block is visible, so screens that hide it
        // still pay.
        if (confirm.findViewById(R.id.pbc_ll).getVisibility() == View.VISIBLE) {
            type(confirm, R.id.tv_pay_by_card_confirm_card_pwd, pin);
        }
        // Paying before the holder's name is typed is refused; the card's PIN still pays after it.
        click(confirm, R.id.btn_pay_by_card_confirm_pay);
        // The first pay press must be refused with this toast; the second, after the name is
        // typed, goes through.
        waitForToast("请输入持卡人姓名");
        type(confirm, R.id.tv_pay_order_show_order_name, "张三");
        click(confirm, R.id.btn_pay_by_card_confirm_pay);
        // The code extra of the result page is the payment's reply code that job and
        // wrongPinIsRefused assert on.
        return startedNext(ShowMsgActivity.class).getStringExtra("code");
    }
}
