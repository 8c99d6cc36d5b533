/*
 * Runs payment, purchase, logout and registration flows against the gateway's State. Users are
 * made with newUser or loggedIn, and balances and orders are read back through Ledger. Screens
 * answer asynchronously, so results are polled with waitFor, waitForToast and waitForDialog
 * instead of being read at once. MenuActivity's fragments are reached by switching tabs or by
 * committing a fragment directly through show, which runs the transaction at once so its view can
 * be used right away.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.acceptNewDialog;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.loggedIn;
import static com.galriren.ry.pay.AccountDriver.newPhone;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.register;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForDialog;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.activitys.BuyActivity;
import com.galriren.ry.pay.activitys.vendor.VendorRegisterActivity;
import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.ry.pay.bank.CreditPayActivity;
import com.galriren.ry.pay.bank.MobileNumPayActivity;
import com.galriren.ry.pay.fragment.LoginFragment;
import com.galriren.ry.pay.fragment.MoreFragment;
import com.galriren.ry.pay.fragment.PersonInfoFragment;
import com.galriren.ry.pay.loader.PhotoDirectory;
import java.io.File;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gateway.Ledger;
import gateway.State;

/** The screens no code starts, started by the host as declared; the fragments hosted in MenuActivity. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

    @Test
    public void aUserPaysAnotherByPhoneNumber() throws Exception {
        // The payee's USERNAME is what the payee label shows masked, so "王五" appears as "王*".
        State.User payee = newUser("abc123");
        payee.fields.put("USERNAME", "王五");
        // The payer starts logged in with PAY_PASSWORD and an available balance of "100.00", which
        // is the baseline for every later balance check.
        State.User payer = loggedIn(PAY_PASSWORD, "100.00");

        CreditPayActivity credit = open(CreditPayActivity.class);
        // Both phone fields must hold the same number before the lookup fills the payee label;
        // once it does, the confirm button is enabled.
        type(credit, R.id.et_credit_pay_payee_num, payee.phone);
        type(credit, R.id.et_credit_pay_payee_num_again, payee.phone);
        waitFor(textIs(credit, R.id.tv_credit_pay_payee, "收款人: 王*"));
        assertTrue(credit.findViewById(R.id.btn_credit_pay_confirm).isEnabled());

        MobileNumPayActivity pay = open(MobileNumPayActivity.class);
        type(pay, R.id.et_account_transfer_payee_num, payee.phone);
        type(pay, R.id.et_account_transfer_payee_num_again, payee.phone);
        waitFor(textIs(pay, R.id.tv_account_transfer_payee, "收款人: 王*"));
        click(pay, R.id.btn_account_transfer_select_pay_reason);
        // Reason item 2 is the one stored later as the order's FIELD, "支付房租".
        shadowOf(latestDialog()).clickOnItem(2);
        type(pay, R.id.et_account_transfer_money, "12.50");
        // A wrong pay password only toasts; the balance still reading "100.00" shows that a failed
        // payment debits nothing.
        type(pay, R.id.et_account_transfer_pay_pwd, "654321");
        click(pay, R.id.btn_account_transfer_confirm);
        waitForToast("支付密码错误");
        assertEquals("100.00", payer.get(Ledger.AVAILABLE));

        type(pay, R.id.et_account_transfer_pay_pwd, PAY_PASSWORD);
        click(pay, R.id.btn_account_transfer_confirm);
        // With the right password: 100.00 − 12.50 leaves "87.50" for the payer, the payee holds
        // "12.50", and the dialog names the amount and the payee's phone.
        AlertDialog done = waitForDialog();
        assertEquals("付款成功，12.50元已转入" + payee.phone, shadowOf(done).getMessage().toString());
        assertEquals("87.50", payer.get(Ledger.AVAILABLE));
        assertEquals("12.50", payee.get(Ledger.AVAILABLE));
        // The first order listed for the payer holds the chosen reason and the payee's phone as
        // TGETACCNO.
        Map<String, String> order = Ledger.orders(state(), payer).get(0);
        assertEquals("支付房租", order.get("FIELD"));
        assertEquals(payee.phone, order.get("TGETACCNO"));
    }

    @Test
    public void theMoreTabBuysAProductAndLogsOut() throws Exception {
        State.User user = newUser("abc123");
        // TERMTYPE "L08" set here is what the recharge intent later carries as POSTYPE.
        user.fields.put("USR_STATUS", "2");
        user.fields.put("TERMTYPE", "L08");
        user.fields.put("TERMNAME", "蓝牙刷卡器");
        // The host is kept as a controller so that it can be paused and resumed after logging in.
        ActivityController<MenuActivity> host = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = host.get();
        click(menu, R.id.rb4);
        menu.getSupportFragmentManager().executePendingTransactions();
        // The fragment is looked up once and kept, so every later click goes to this same
        // MoreFragment instance.
        Fragment more = menu.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(more instanceof MoreFragment);
        // Buying before logging in only toasts a request to log in.
        more.getView().findViewById(R.id.buy1).performClick();
        waitForToast("请先登录");

        logIn(user.phone, "abc123");
        // Pausing and resuming lets the menu pick up the new login; clearing the started intents
        // leaves assertStarted to see only what the next click launches.
        host.pause().resume();
        shadowOf(app()).clearNextStartedActivities();
        more.getView().findViewById(R.id.buy1).performClick();
        Intent next = assertStarted(BuyActivity.class);
        BuyActivity buy = open(BuyActivity.class, next);
        // One click of add gives the total shown; the test checks that same string is passed on as
        // "txamt".
        click(buy, R.id.add);
        assertEquals("33976.0", text(buy, R.id.txamt));
        click(buy, R.id.confirm);
        next = assertStarted(AccountRechargeActivity.class);
        assertEquals("33976.0", next.getStringExtra("txamt"));
        assertEquals("L08", next.getStringExtra("POSTYPE"));

        // A file placed in the photo directory must be gone after the clear-cache dialog is
        // accepted, which shows that clearing reaches that directory.
        File photo = new File(PhotoDirectory.getDirectory(app()), "old.jpg");
        assertTrue(photo.createNewFile());
        more.getView().findViewById(R.id.tv_clear_cache).performClick();
        accept(latestDialog());
        assertFalse(photo.exists());
        assertEquals("清除完毕", ShadowToast.getTextOfLatestToast());

        // tv7 asks to log out; after accepting, the app's stored phone becomes "" asynchronously,
        // so the test waits for that before checking the gateway and the fragment.
        more.getView().findViewById(R.id.tv7).performClick();
        accept(latestDialog());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(((AppContext) app()).getUserMp());
            }
        });
        // The logout also reaches the gateway, and the menu content falls back to
        // PersonInfoFragment.
        assertFalse(state().loggedIn(user));
        menu.getSupportFragmentManager().executePendingTransactions();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PersonInfoFragment);
    }

    @Test
    public void aMerchantRegistersAndTheLoginPanelLeadsOn() throws Exception {
        String phone = newPhone();
        State.User referrer = newUser("abc123");
        // The new phone is put in the gateway's verifiedPhones table before the form opens with it
        // as "userName".
        state().table("verifiedPhones").add(Map.of("USRMP", phone));
        VendorRegisterActivity form = open(VendorRegisterActivity.class,
                new Intent(app(), VendorRegisterActivity.class).putExtra("userName", phone));
        // The referrer's phone goes in the phone field and is later stored as RECOMMENDUSRMP.
        type(form, R.id.phone, referrer.phone);
        register(form, "赵六", "abc124");
        // The confirmation "abc124" differs from "abc123", so registration stops at the mismatch
        // toast.
        waitForToast("登录密码二次输入不一致");

        // Retyping only the confirmation is enough; the other fields keep what register filled in.
        type(form, R.id.et_register_user_pwd_again, "abc123");
        click(form, R.id.btn_register_confirm);
        acceptNewDialog("注册成功，请登录");
        assertTrue(form.isFinishing());
        // The stored merchant keeps the login password, the name and the referrer's phone.
        State.User merchant = state().user(phone);
        assertEquals("abc123", merchant.loginPwd);
        assertEquals("赵六", merchant.get("USERNAME"));
        assertEquals(referrer.phone, merchant.get("RECOMMENDUSRMP"));

        MenuActivity menu = open(MenuActivity.class);
        // HOME_LOGIN serves both as the fragment's argument and, through show, as its tag.
        View panel = show(menu, LoginFragment.newInstance(MenuActivity.HOME_LOGIN), MenuActivity.HOME_LOGIN).getView();
        // Clearing first makes each assertStarted match the click just before it: withdraw leads
        // to LoginActivity and recharge to MobileVerifyActivity.
        shadowOf(app()).clearNextStartedActivities();
        panel.findViewById(R.id.maf_tv_withdraw).performClick();
        assertStarted(LoginActivity.class);
        panel.findViewById(R.id.maf_tv_recharge).performClick();
        assertStarted(MobileVerifyActivity.class);
    }

    /** Shows the fragment in the menu's content, as MenuActivity's replace* methods do. */
    private static Fragment show(MenuActivity menu, Fragment fragment, int tag) {
        // The int tag is turned into a string, and commitAllowingStateLoss does not throw if state
        // was already saved; running the pending transactions makes getView non-null on return.
        menu.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag + "")
                .commitAllowingStateLoss();
        menu.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }
}
