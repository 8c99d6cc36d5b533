package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/** The sub-account screens: moves between the swipe, available and clearing accounts; the withdrawal quote. */
@RunWith(RobolectricTestRunner.class)
public class SubAccountsTest {

    static final String PAY_PWD = "246810";

    @Before
    public void startGateway() throws Exception {
        Gateway.ensureStarted();
    }

    @Test
    public void swipeMoneyMovesToAvailableThenToClearingAndBack() throws Exception {
        State.User user = loggedIn("0", "300.00", "0");
        MyWealthInfo wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_froozen_money, "￥300.00"));
        click(wealth, R.id.fro_trans_useable_btn);
        shadowOf(latestDialog()).clickOnItem(0);
        FroTranAvailActivity frozen = openNext(FroTranAvailActivity.class);
        type(frozen, R.id.fro_tran_avail_zhifu, "135790");
        click(frozen, R.id.btn_fro_tran_avail_upload);
        waitForToast("支付密码错误");
        type(frozen, R.id.fro_tran_avail_zhifu, PAY_PWD);
        click(frozen, R.id.btn_fro_tran_avail_upload);
        ShowMsg2Activity shown = openNext(ShowMsg2Activity.class);
        assertEquals("刷卡账户300.00元已转入可用余额", text(shown, R.id.tv_show_msg_info_2));
        assertBalances(user, "300.00", "0.00", "0.00");

        wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_useable_money, "￥300.00"));
        click(wealth, R.id.useable_trans_audit_btn);
        AvailTransClearActivity toClearing = openNext(AvailTransClearActivity.class);
        type(toClearing, R.id.trans_money_to_use_clear, "120");
        type(toClearing, R.id.pwdass, PAY_PWD);
        click(toClearing, R.id.btn_trans_confirm);
        openNext(ShowMsg2Activity.class);
        assertBalances(user, "180.00", "0.00", "120.00");

        wealth = open(MyWealthInfo.class);
        waitFor(textIs(wealth, R.id.tv_audit_money, "￥120.00"));
        click(wealth, R.id.fro_trans_useable_btn);
        shadowOf(latestDialog()).clickOnItem(1);
        ClearTransAvailActivity toAvailable = openNext(ClearTransAvailActivity.class);
        type(toAvailable, R.id.trans_money_to_use_clear, "20.50");
        type(toAvailable, R.id.pwdass, PAY_PWD);
        click(toAvailable, R.id.btn_trans_confirm);
        openNext(ShowMsg2Activity.class);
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
        waitForToast("可用余额不足");
        type(withdraw, R.id.et_account_withdraw_money, "100");
        click(withdraw, R.id.btn_account_withdraw_confirm);
        // The withdrawal itself (800015) is the withdrawal job's code; its confirmation opens here.
        AccountWithdrawActivityConfirm2 confirm = openNext(AccountWithdrawActivityConfirm2.class);
        assertEquals("100元", text(confirm, R.id.awc_tv_txamt2));
        assertEquals("2.00元", text(confirm, R.id.awc_tv_poundage2));

        PaymentOnAccountRateActivity rates = open(PaymentOnAccountRateActivity.class);
        final ListView list = (ListView) rates.findViewById(R.id.poar_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("1天", row(list.getAdapter(), 0).get("LOANDAT"));
        assertEquals("0.05%", row(list.getAdapter(), 0).get("LOANFEERAT"));
    }

    /** A user logged in through the screens, with a pay password, a settlement card and these balances. */
    static State.User loggedIn(String available, String frozen, String clearing) throws Exception {
        State.User user = newUser("abc123");
        State state = Gateway.ensureStarted().state();
        synchronized (state) {
            user.payPwd = PAY_PWD;
            user.fields.put("USERNAME", "测试" + user.phone.substring(7));
            user.fields.put("BANK_FLAG", "1");
            Ledger.add(user, Ledger.AVAILABLE, new BigDecimal(available));
            Ledger.add(user, Ledger.FROZEN, new BigDecimal(frozen));
            Ledger.add(user, Ledger.CLEARING, new BigDecimal(clearing));
        }
        addCard(user, "6222020200112233445", "工商银行", "1");
        logIn(user.phone, "abc123");
        return user;
    }

    static Map<String, String> addCard(State.User user, String number, String bank, String settle) throws Exception {
        Map<String, String> card = new LinkedHashMap<String, String>();
        card.put("USRMP", user.phone);
        card.put("BANKCARDNO", number);
        card.put("BANKNAME", bank);
        card.put("ACCOUNT_NAME", user.get("USERNAME"));
        card.put("SETTLE", settle);
        State state = Gateway.ensureStarted().state();
        synchronized (state) {
            state.table("cards").add(card);
        }
        return card;
    }

    static void assertBalances(State.User user, String available, String frozen, String clearing) {
        assertEquals(available, user.get(Ledger.AVAILABLE));
        assertEquals(frozen, user.get(Ledger.FROZEN));
        assertEquals(clearing, user.get(Ledger.CLEARING));
    }

    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> row(ListAdapter adapter, int position) {
        return (Map<String, Object>) adapter.getItem(position);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view, joined by "|". */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
