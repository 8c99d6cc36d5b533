package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.SubAccountsTest.PAY_PWD;
import static com.galriren.ry.pay.SubAccountsTest.latestDialog;
import static com.galriren.ry.pay.SubAccountsTest.loggedIn;
import static com.galriren.ry.pay.SubAccountsTest.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galriren.ry.pay.activitys.AccountLockActivity;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.fragment.TabOneFragment;
import com.galriren.ry.pay.service.TenantConfiguMoney;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/** The merchant's quota (applied for by remittance) and the locked account's transfers in and out. */
@RunWith(RobolectricTestRunner.class)
public class QuotaLockTest {

    @Before
    public void startGateway() throws Exception {
        Gateway.ensureStarted();
    }

    @Test
    public void aRemittanceApplicationRaisesTheQuota() throws Exception {
        State.User user = loggedIn("0", "0", "0");
        user.fields.put("QUOTA_BAL", "5000.00");
        MenuActivity menu = open(MenuActivity.class);
        TabOneFragment home = (TabOneFragment) menu.getSupportFragmentManager()
                .findFragmentByTag(MenuActivity.HOME_ONE + "");
        // The home page's quota entry, which no grid item calls.
        Method goTenantMoney = TabOneFragment.class.getDeclaredMethod("goTenantMoney");
        goTenantMoney.setAccessible(true);
        goTenantMoney.invoke(home);
        Intent quota = nextOf(TenantConfiguMoney.class);
        TenantConfiguMoney form = open(TenantConfiguMoney.class, quota);
        assertEquals("总额度：5000.00元", text(form, R.id.tv_total_money));
        type(form, R.id.tenant_et_name, user.get("USERNAME"));
        type(form, R.id.tenant_et_id_number, AccountDriver.ID_NUMBER);
        type(form, R.id.tenant_et_txamt, "2000");
        type(form, R.id.tenant_et_bank, "工商银行");
        type(form, R.id.tenant_et_contract_no, "HT2024001");
        click(form, R.id.tenant_btn_confirm);
        waitForToast("请输入流水号");
        type(form, R.id.tenant_et_flow_no, "LS0001");
        click(form, R.id.tenant_btn_confirm);
        Intent result = startedNext();
        assertEquals("000000", result.getStringExtra("code"));
        assertEquals("7000.00", user.get("QUOTA_BAL"));
    }

    @Test
    public void theLockedAccountTakesFromAndPaysBackToTheBalance() throws Exception {
        State.User user = loggedIn("300.00", "0", "0");
        user.fields.put("LOCK_PRINCIPAL", "1000.00");
        user.fields.put("LOCK_INTEREST", "20.50");
        user.fields.put("USR_STATUS", "2");
        user.fields.put("TERMTYPE", "08");
        AccountLockActivity lock = open(AccountLockActivity.class);
        waitFor(textIs(lock, R.id.tv_lock_txamt, "￥1,000.00"));
        assertEquals("￥20.50", text(lock, R.id.al_tv_income));

        click(lock, R.id.lock_out);
        AlertDialog out = latestDialog();
        enter(out, "2000");
        out.findViewById(R.id.la_tv_confirm).performClick();
        waitForToast("账户总额不足");
        enter(out, "50.50");
        out.findViewById(R.id.la_tv_confirm).performClick();
        assertEquals("000000", startedNext().getStringExtra("code"));
        assertEquals("350.50", user.get(Ledger.AVAILABLE));
        assertEquals("0.00", user.get("LOCK_INTEREST"));
        assertEquals("970.00", user.get("LOCK_PRINCIPAL"));

        click(lock, R.id.lock_in);
        AlertDialog in = latestDialog();
        enter(in, "100");
        in.findViewById(R.id.la_tv_confirm).performClick();
        Intent recharge = nextOf(AccountRechargeActivity.class);
        assertEquals("100", recharge.getStringExtra("txamt"));
        assertEquals("250.50", user.get(Ledger.AVAILABLE));
        assertEquals("1070.00", user.get("LOCK_PRINCIPAL"));
    }

    private static void enter(AlertDialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.la_et_txamt)).setText(amount);
        ((EditText) dialog.findViewById(R.id.la_et_pwd)).setText(PAY_PWD);
    }

    /** The next started screen of this type, passing over the others the screen started before it. */
    private static Intent nextOf(Class<?> type) {
        Intent next = startedNext();
        while (!type.getName().equals(next.getComponent().getClassName())) {
            next = startedNext();
        }
        return next;
    }
}
