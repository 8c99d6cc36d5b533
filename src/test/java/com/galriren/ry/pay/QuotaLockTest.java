/*
 * Drives the payment app's screens under Robolectric through the AccountDriver helpers, against a
 * gateway State whose user fields each test seeds before opening an activity and reads back after
 * each confirmed action. The quota test reaches the remittance form through a home-fragment method
 * called by reflection and checks that the remitted amount is added to the quota. The lock tests
 * move money between the available balance and the locked principal and interest. They check each
 * step's ledger fields with worked amounts.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.dialogWith;
import static com.galriren.ry.pay.AccountDriver.enterAmount;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.SubAccountsTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.galriren.ry.pay.activitys.AccountLockActivity;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.fragment.TabOneFragment;
import com.galriren.ry.pay.service.TenantConfiguMoney;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Ledger;
import gateway.State;

/** The merchant's quota (applied for by remittance) and the locked account's transfers in and out. */
@RunWith(RobolectricTestRunner.class)
public class QuotaLockTest {

    @Test
    public void aRemittanceApplicationRaisesTheQuota() throws Exception {
        State.User user = loggedIn("0", "0", "0");
        // Seeding QUOTA_BAL before the menu opens lets the form show it as the total, and lets the
        // test check the sum once the 2000 is added.
        user.fields.put("QUOTA_BAL", "5000.00");
        MenuActivity menu = open(MenuActivity.class);
        TabOneFragment home = (TabOneFragment) menu.getSupportFragmentManager()
                .findFragmentByTag(MenuActivity.HOME_ONE + "");
        // The home page's quota entry, which no grid item calls.
        Method goTenantMoney = TabOneFragment.class.getDeclaredMethod("goTenantMoney");
        // setAccessible lets the reflective call reach the method whatever access it is declared
        // with; a non-public method would otherwise throw IllegalAccessException.
        goTenantMoney.setAccessible(true);
        goTenantMoney.invoke(home);
        Intent quota = startedNext(TenantConfiguMoney.class);
        // The form is opened with the intent the fragment started, so it sees the same extras it
        // would get in the app.
        TenantConfiguMoney form = open(TenantConfiguMoney.class, quota);
        assertEquals("总额度：5000.00元", text(form, R.id.tv_total_money));
        type(form, R.id.tenant_et_name, user.get("USERNAME"));
        type(form, R.id.tenant_et_id_number, AccountDriver.ID_NUMBER);
        // A lone "." is no valid amount, so the first confirm stops on the format toast while the
        // flow number is still empty: the amount is checked before the flow number.
        type(form, R.id.tenant_et_txamt, ".");
        type(form, R.id.tenant_et_bank, "工商银行");
        type(form, R.id.tenant_et_contract_no, "HT2024001");
        click(form, R.id.tenant_btn_confirm);
        waitForToast("汇款金额金额格式不正确");
        type(form, R.id.tenant_et_txamt, "2000");
        click(form, R.id.tenant_btn_confirm);
        waitForToast("请输入流水号");
        type(form, R.id.tenant_et_flow_no, "LS0001");
        click(form, R.id.tenant_btn_confirm);
        Intent result = startedNext();
        assertEquals("000000", result.getStringExtra("code"));
        // On success the quota becomes 5000.00 + 2000 = 7000.00, kept with two decimals.
        assertEquals("7000.00", user.get("QUOTA_BAL"));
    }

    @Test
    public void theLockedAccountTakesFromAndPaysBackToTheBalance() throws Exception {
        // Available 300.00, locked principal 1000.00, locked interest 20.50.
        State.User user = lockedAccount("300.00", "1000.00", "20.50");
        AccountLockActivity lock = open(AccountLockActivity.class);
        // The principal is shown with grouping and a yuan sign; waiting for it means the account
        // data has loaded before the income field is read.
        waitFor(textIs(lock, R.id.tv_lock_txamt, "￥1,000.00"));
        assertEquals("￥20.50", text(lock, R.id.al_tv_income));

        click(lock, R.id.lock_out);
        Dialog out = dialogWith(R.id.la_et_txamt);
        // 2000 is more than principal plus interest (1020.50), so it is refused and the same
        // dialog stays open for the next amount.
        enterAmount(out, "2000", PAY_PASSWORD);
        waitForToast("账户总额不足");
        enterAmount(out, "50.50", PAY_PASSWORD);
        assertEquals("000000", startedNext().getStringExtra("code"));
        // Taking out 50.50 uses all 20.50 of interest first and then 30.00 of principal: available
        // 300.00 + 50.50 = 350.50, interest 0.00, principal 1000.00 − 30.00 = 970.00.
        assertEquals("350.50", user.get(Ledger.AVAILABLE));
        assertEquals("0.00", user.get("LOCK_INTEREST"));
        assertEquals("970.00", user.get("LOCK_PRINCIPAL"));

        click(lock, R.id.lock_in);
        enterAmount(dialogWith(R.id.la_et_txamt), "100", PAY_PASSWORD);
        // Locking in 100 moves it out of the available balance at once (350.50 − 100 = 250.50,
        // 970.00 + 100 = 1070.00) and also starts the recharge screen with "100" as the txamt
        // extra.
        Intent recharge = startedNext(AccountRechargeActivity.class);
        assertEquals("100", recharge.getStringExtra("txamt"));
        assertEquals("250.50", user.get(Ledger.AVAILABLE));
        assertEquals("1070.00", user.get("LOCK_PRINCIPAL"));
        // The recharge screen opens with the amount fixed and ready to confirm.
        AccountRechargeActivity form = open(AccountRechargeActivity.class, recharge);
        assertEquals("100", text(form, R.id.et_account_recharge_money));
        assertTrue(form.findViewById(R.id.btn_account_recharge_confirm).isEnabled());
    }

    /** Principal and interest taken out to the cent, which binary fractions would overshoot. */
    @Test
    public void theWholeLockedBalanceCanBeTakenOut() throws Exception {
        // 100.70 is exactly principal plus interest, so the amount at the very limit must still
        // pass the balance check.
        State.User user = lockedAccount("0", "100.00", "0.70");
        AccountLockActivity lock = open(AccountLockActivity.class);
        waitFor(textIs(lock, R.id.tv_lock_txamt, "￥100.00"));
        click(lock, R.id.lock_out);
        enterAmount(dialogWith(R.id.la_et_txamt), "100.70", PAY_PASSWORD);
        assertEquals("000000", startedNext().getStringExtra("code"));
        assertEquals("100.70", user.get(Ledger.AVAILABLE));
    }

    /** A verified user with a bound reader, this available balance and this principal and interest locked. */
    private static State.User lockedAccount(String available, String principal, String interest) throws Exception {
        // Only the available balance goes through loggedIn; the locked amounts and the status and
        // terminal-type codes are written straight into the user's fields.
        State.User user = loggedIn(available, "0", "0");
        user.fields.put("LOCK_PRINCIPAL", principal);
        user.fields.put("LOCK_INTEREST", interest);
        user.fields.put("USR_STATUS", "2");
        user.fields.put("TERMTYPE", "08");
        return user;
    }
}
