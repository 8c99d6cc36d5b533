/*
 * Opens reader screens directly with hand-built intents and then binds a reader and pays a
 * 100-yuan recharge through each. job is the shared path. It makes a verified user and binds
 * through the bind intent, or writes the binding into the user's fields when there is none. It
 * then runs the recharge screen and CardReaderJobsTest.pay, and checks the single resulting order
 * and the test card's bank balance. work opens a screen from an intent by its component class name
 * and lets a Reader callback press the screen's device buttons, passing whether it is binding.
 * Before each test the shadow Bluetooth adapter is enabled and forgetDcSwiper runs.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.CardReaderJobsTest.adapter;
import static com.galriren.ry.pay.CardReaderJobsTest.forgetDcSwiper;
import static com.galriren.ry.pay.AccountDriver.bankBalance;
import static com.galriren.ry.pay.AccountDriver.openStarted;
import static com.galriren.ry.pay.AccountDriver.pick;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.textStarts;
import static com.galriren.ry.pay.CardReaderJobsTest.pair;
import static com.galriren.ry.pay.CardReaderJobsTest.verifiedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.CardReaderJobsTest.Reader;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivityBackup;
import com.galriren.ry.pay.mobilepos.LiandiActivity;
import com.galriren.ry.pay.mobilepos.PayByEmvCardBalanceActivity;
import com.galriren.ry.pay.mobilepos.PayByLiandiActivity;
import com.galriren.ry.pay.mobilepos.PayByNewLandActivity;
import com.galriren.ry.pay.mobilepos.Pos04Activity;
import com.galriren.ry.pay.mobilepos.dc.DCBindDeviceActivity;
import com.galriren.ry.pay.mobilepos.dc.DCTransSwiperActivity;
import com.galriren.ry.pay.mobilepos.dc.DCTransSwiperDemoActivity;
import com.galriren.ry.pay.service.BalanceQueryResult;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gateway.Ledger;
import gateway.State;

/**
 * The reader screens no route reaches, started by the host with the extras their siblings' callers
 * give (MobilePosType to bind, AccountRechargeActivity to recharge 100 yuan, TabOneFragment to
 * query a balance): each binds the reader or pays with the test card on it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnroutedReaderScreensTest {

    /** The test card the readers report (reader.card.number's default). */
    private static final String CARD = "6222020200112233445";

    @Before
    public void switchBluetoothOn() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        forgetDcSwiper();
    }

    /**
     * The BBPOS audio reader (bound before): the balance screen reads the card for the bank's balance
     * query (a swiped card where value "1" asks for a chip card is refused), Pos04Activity recharges.
     */
    @Test
    public void bbposAudioScreens() throws Exception {
        Intent query = new Intent(app(), PayByEmvCardBalanceActivity.class).putExtra("BRUSH_INTENT", "余额查询")
                .putExtra("tratyp", "04").putExtra("value", "1");
        Activity chipOnly = AccountDriver.open(PayByEmvCardBalanceActivity.class, query);
        waitForToast("只能刷芯片卡");
        assertTrue(chipOnly.isFinishing());

        // With no bind intent, job writes the binding into the user's fields, and Pos04Activity
        // recharges without a Reader callback.
        job("03", null, null, recharge(Pos04Activity.class, "04"), null);

        // Without "value" the same query reads the card and starts the balance screen instead of
        // refusing.
        query.removeExtra("value");
        AccountDriver.open(PayByEmvCardBalanceActivity.class, query);
        final BalanceQueryActivity balance = openStarted(BalanceQueryActivity.class);
        Bundle card = balance.getIntent().getBundleExtra("CardPayData");
        // The card bundle carries track data that begins with a fixed prefix followed by the test
        // card number.
        assertTrue(card.getString("encTrackData").startsWith("0|24|56|" + CARD));
        assertEquals("04", card.getString("tratyp"));
        // The card number field is filled asynchronously, so the PIN is typed only once it shows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) balance.findViewById(R.id.bq_tv_bank_no)).getText().length() > 0;
            }
        });
        AccountDriver.type(balance, R.id.et_balance_query_card_pwd, "123456");
        click(balance, R.id.btn_balance_query_confirm);
        // The result message is built from the gateway's balance for the test card.
        assertEquals("可用余额" + bankBalance(CARD) + "元",
                startedNext(BalanceQueryResult.class).getStringExtra("BALINF"));
    }

    /** The older BBPOS Bluetooth screen (X04) binds the reader paired with the phone and recharges with it. */
    @Test
    public void bbposBluetoothBackup() throws Exception {
        // The Reader picks this paired device by name from the dialog list, waits for the
        // connected message and presses the operation button; the same callback serves binding and
        // paying.
        pair("M368-SIM", "00:0B:CE:00:00:01");
        Reader reader = new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.pbbbt_btn_connection);
                pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bbtd_lv2), "M368-SIM");
                waitFor(textStarts(screen, R.id.pbbt_tv_msg, "连接成功"));
                click(screen, R.id.pbbbt_btn_opt);
            }
        };
        Intent recharge = recharge(BBPOSBlueActivityBackup.class, "X04");
        job("X04", bind(BBPOSBlueActivityBackup.class, "X04", "绑定刷卡器"), reader, recharge, reader);
    }

    /** The two other Landi audio screens: LiandiActivity binds, PayByLiandiActivity recharges as a Landi (07) reader. */
    @Test
    public void landiAudioScreens() throws Exception {
        Reader reader = new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.ld_btn_init_driver);
                waitFor(textStarts(screen, R.id.ld_tv_msg, "打开设备成功"));
                // The bind flag chooses between the bind button and the pay button after the
                // device opens.
                click(screen, bind ? R.id.lia_btn_bound_mpos : R.id.lia_btn_clip_opt);
            }
        };
        State.User user = job("07", bind(LiandiActivity.class, "07", "绑定刷卡器"), reader,
                recharge(PayByLiandiActivity.class, "07"), reader);
        // Every card order of this user must carry TRATYP "07", the type the recharge intent
        // passed.
        for (Map<String, String> order : state().table("cardOrders")) {
            if (user.phone.equals(order.get("USRMP"))) {
                assertEquals("07", order.get("TRATYP"));
            }
        }
    }

    /** The other Newland audio screen reads the reader's serial to bind it, then a swiped card to recharge. */
    @Test
    public void newlandAudioScreen() throws Exception {
        Reader reader = new Reader() {
            public void work(Activity screen, boolean bind) {
                // The same button reads the serial when binding and the card when paying.
                click(screen, R.id.pbnla_btn_get_csn);
            }
        };
        job("06", bind(PayByNewLandActivity.class, "06", "绑定刷卡头"), reader, recharge(PayByNewLandActivity.class, "06"),
                reader);
    }

    /** The DC device list returns the reader the user connected; the demo screen binds it and recharges with it. */
    @Test
    public void dcScreens() throws Exception {
        final DCBindDeviceActivity list = AccountDriver.open(DCBindDeviceActivity.class);
        pick((ListView) list.findViewById(R.id.devicemanager_listv), "");
        // The progress view is shown while devices are searched; the list is finished only after
        // it hides.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !list.findViewById(R.id.main_pro_linear).isShown();
            }
        });
        click(list, R.id.last);
        // The chosen device's address comes back in "devmac" and is passed on to both the bind and
        // recharge intents.
        String address = shadowOf(list).getResultIntent().getStringExtra("devmac");
        assertTrue(address.length() > 0);

        Intent bind = bind(DCTransSwiperDemoActivity.class, "P84", "绑定刷卡器")
                .putExtra(DCTransSwiperActivity.BIND_SWIPER_EXTRA, "绑定刷卡器").putExtra("devmac", address);
        Reader connect = new Reader() {
            public void work(Activity screen, boolean bind) {
                click(screen, R.id.connectbtn);
            }
        };
        // The reader is bound as type P84 while the recharge intent passes tratyp "00".
        job("P84", bind, connect, recharge(DCTransSwiperDemoActivity.class, "00").putExtra("devmac", address), connect);
    }

    /** The extras MobilePosType gives a reader screen to bind a reader of this type. */
    private static Intent bind(Class<? extends Activity> screen, String type, String brushIntent) {
        // Only the type comes from the argument; the order type is always "绑定刷卡器", and the brush
        // intent text differs per screen.
        OrderBean order = new OrderBean();
        order.setOrderType("绑定刷卡器");
        EmvCardInfo card = new EmvCardInfo();
        card.setTratyp(type);
        order.setEmvCardInfo(card);
        return new Intent(app(), screen).putExtra("orderInfo", order).putExtra("BRUSH_INTENT", brushIntent);
    }

    /** The extras AccountRechargeActivity gives a reader screen to recharge 100 yuan, T+0 (02) on channel CHNEL02. */
    private static Intent recharge(Class<? extends Activity> screen, String tratyp) {
        OrderBean order = new OrderBean();
        order.setOrderType("账户充值");
        order.setAmountSum("100.00");
        order.setRemark("CHNEL02");
        order.setOrderDate("02");
        // RATE_TYPE and TXAMT repeat the order's remark and amount.
        return new Intent(app(), screen).putExtra("orderInfo", order).putExtra("value", "02").putExtra("tratyp", tratyp)
                .putExtra("BRUSH_INTENT", "刷卡支付").putExtra("RATE_TYPE", "CHNEL02").putExtra("TXAMT", "100.00");
    }

    /**
     * A verified user binds the reader of this type through the screen of the bind intent (none: the
     * reader is bound already) and recharges 100 yuan through the screen of the recharge intent, the
     * signature, the photo and the confirm screen; the payment (800222) charges the test card.
     */
    private static State.User job(String type, Intent bind, Reader onBind, Intent recharge, Reader onPay) throws Exception {
        State.User user = verifiedUser();
        // A null bind intent means the reader counts as bound already, so the terminal fields are
        // written directly and no bind screen opens.
        if (bind == null) {
            user.fields.put("TER_ACTION", "620011223344");
            user.fields.put("TERMTYPE", type);
        } else {
            work(bind, onBind, true);
            BoundMobilePos bound = openStarted(BoundMobilePos.class);
            click(bound, R.id.btn_bound);
            // Binding succeeded only if the message screen got code 000000 and the user now has
            // this terminal type.
            assertEquals("000000", startedNext(ShowMsgActivity.class).getStringExtra("code"));
            assertEquals(type, user.get("TERMTYPE"));
        }
        // The card's bank balance before paying, to compare after.
        BigDecimal bank = bankBalance(CARD);
        work(recharge, onPay, false);
        assertEquals("000000", CardReaderJobsTest.pay("100.00", "123456"));
        // The user's recharge orders, filtered by PAGEFLAGS "4"; exactly one must exist after the
        // payment.
        List<Map<String, String>> orders = Ledger.orders(state(), user, "PAGEFLAGS", "4");
        assertEquals(1, orders.size());
        assertEquals("100.00", orders.get(0).get("ORDAMT"));
        assertEquals(CARD, orders.get(0).get("BANKPAYACNO"));
        // assertEquals uses BigDecimal.equals, so the scale must match as well as the value.
        assertEquals(bank.subtract(new BigDecimal("100.00")), bankBalance(CARD));
        return user;
    }

    @SuppressWarnings("unchecked")
    private static void work(Intent intent, Reader reader, boolean bind) throws Exception {
        // The class is taken from the intent's component name, hence the unchecked cast; a null
        // reader means the screen is only opened.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = AccountDriver.open(type, intent);
        if (reader != null) {
            reader.work(screen, bind);
        }
    }
}
