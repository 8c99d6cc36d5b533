/*
 * Tests the login- and pay-password flows and the expired-session dialog against the gateway's
 * State. Most flows pass through PwdVerifyActivity. passSmsCheck asks for a code, reads the code
 * the gateway sent with smsCode, types it, and hands back the next screen, checking that it
 * carries the phone as userName. Results are judged by the dialog or toast shown, by logging in
 * again, or by calling 800270 directly. Several tests open a form with a userName extra and skip
 * the SMS step to reach a single check.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.acceptNewDialog;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.call;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.smsCode;
import static com.galriren.ry.pay.AccountDriver.tryLogIn;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitForDialog;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.galriren.pay.net.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.State;

/** Login and pay passwords: change, reset when forgotten, set; and the session-expired dialog. */
@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {

    @Test
    public void aChangedLoginPasswordWorksAndTheOldOneNoLonger() throws Exception {
        State.User user = newUser("abc123");
        logIn(user.phone, "abc123");
        PwdManageActivity manage = open(PwdManageActivity.class);
        click(manage, R.id.btn_pwd_manage_revise_login_pwd);
        ReviseLoginPwdActivity revise = passSmsCheck(user.phone, ReviseLoginPwdActivity.class);
        type(revise, R.id.et_revise_pwd_current_pwd, "abc123");
        type(revise, R.id.et_revise_pwd_new_pwd, "abc456");
        type(revise, R.id.et_revise_pwd_new_pwd_again, "abc456");
        click(revise, R.id.btn_revise_login_pwd_submit);
        // The success dialog must be accepted before logging in again with the other passwords.
        acceptNewDialog("登录密码修改成功");

        // tryLogIn, unlike logIn, allows failure, so the toast proves the old password is refused.
        tryLogIn(user.phone, "abc123");
        waitForToast("手机号或登录密码错误");
        logIn(user.phone, "abc456");
    }

    @Test
    public void aForgottenLoginPasswordIsResetWithTheIdNumber() throws Exception {
        State.User user = newUser("abc123");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.tv_login_to_find_pwd);
        PwdVerifyActivity verify = openNext(PwdVerifyActivity.class);
        type(verify, R.id.tv_to_find_pwd_phone, user.phone);
        // The phone is typed on the verify screen first; the overload taking that screen is used
        // because LoginActivity, not the helper, started it.
        FindLoginPwdActivity find = passSmsCheck(verify, user.phone, FindLoginPwdActivity.class);
        type(find, R.id.flp_et_user_id, AccountDriver.ID_NUMBER);
        type(find, R.id.et_pwd_revise_new_pwd, "xyz789");
        type(find, R.id.et_pwd_revise_new_pwd_again, "xyz789");
        click(find, R.id.btn_pwd_revise_submit);
        acceptNewDialog("登录密码已重置");
        logIn(user.phone, "xyz789");
    }

    @Test
    public void aPayPasswordIsSetAndThenReportedSet() throws Exception {
        State.User user = newUser("abc123");
        logIn(user.phone, "abc123");
        // "00" before and "02" after the password is set are the two states this test expects.
        assertEquals("00", payPasswordState(user.phone));
        PwdManageActivity manage = open(PwdManageActivity.class);
        click(manage, R.id.btn_pwd_manage_find_pay_pwd);
        FindPayPwdActivity find = passSmsCheck(user.phone, FindPayPwdActivity.class);
        type(find, R.id.et_pay_pwd_user_id, AccountDriver.ID_NUMBER);
        type(find, R.id.et_pay_pwd_find_new_pwd, "pay111");
        type(find, R.id.et_pay_pwd_find_new_pwd_again, "pay111");
        click(find, R.id.btn_pay_pwd_find_submit);
        acceptNewDialog("支付密码设置成功");
        assertEquals("02", payPasswordState(user.phone));
    }

    @Test
    public void aChangedPayPasswordWorksAndTheOldOneNoLonger() throws Exception {
        State.User user = newUser("abc123");
        // The pay password is set straight on the gateway's user, without going through the set
        // flow.
        user.payPwd = "pay111";
        logIn(user.phone, "abc123");
        PwdManageActivity manage = open(PwdManageActivity.class);
        click(manage, R.id.btn_pwd_manage_revise_pay_pwd);
        RevisePayPwdActivity revise = passSmsCheck(user.phone, RevisePayPwdActivity.class);
        changePayPassword(revise, "pay111", "pay222");
        acceptNewDialog("支付密码修改成功");

        // A fresh form is opened for each attempt. The first uses the replaced password and must
        // fail; the second uses pay222 and succeeds.
        changePayPassword(openRevisePayPwd(user.phone), "pay111", "pay333");
        waitForToast("原支付密码错误");
        changePayPassword(openRevisePayPwd(user.phone), "pay222", "pay333");
        acceptNewDialog("支付密码修改成功");
    }

    @Test
    public void aWrongSmsCodeDoesNotPass() throws Exception {
        State.User user = newUser("abc123");
        logIn(user.phone, "abc123");
        PwdVerifyActivity verify = open(PwdVerifyActivity.class,
                new Intent(app(), PwdVerifyActivity.class).putExtra("verifyType", 2));
        click(verify, R.id.btn_to_find_pwd_getverify);
        waitForToast("验证码已发送");
        String code = smsCode(user.phone);
        // The typed code is chosen to differ from the one sent: "000001" if the real code is
        // "000000", otherwise "000000".
        type(verify, R.id.et_to_find_pwd_phoneverify, code.equals("000000") ? "000001" : "000000");
        click(verify, R.id.btn_to_find_pwd_next_step);
        waitForToast("验证码错误");
        // A wrong code must start no screen at all.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aResetNeedsTheUsersIdNumber() throws Exception {
        State.User user = newUser("abc123");
        FindLoginPwdActivity find = open(FindLoginPwdActivity.class,
                new Intent(app(), FindLoginPwdActivity.class).putExtra("userName", user.phone));
        // An ID number other than AccountDriver.ID_NUMBER is refused. Logging in with the old
        // password afterwards shows nothing changed.
        type(find, R.id.flp_et_user_id, "440524198001010013");
        type(find, R.id.et_pwd_revise_new_pwd, "xyz789");
        type(find, R.id.et_pwd_revise_new_pwd_again, "xyz789");
        click(find, R.id.btn_pwd_revise_submit);
        waitForToast("手机号与身份证号不匹配");
        logIn(user.phone, "abc123");
    }

    @Test
    public void aLoginPasswordChangeNeedsTheCurrentOne() throws Exception {
        State.User user = newUser("abc123");
        logIn(user.phone, "abc123");
        ReviseLoginPwdActivity revise = open(ReviseLoginPwdActivity.class,
                new Intent(app(), ReviseLoginPwdActivity.class).putExtra("userName", user.phone));
        type(revise, R.id.et_revise_pwd_current_pwd, "abc999");
        type(revise, R.id.et_revise_pwd_new_pwd, "abc456");
        type(revise, R.id.et_revise_pwd_new_pwd_again, "abc456");
        click(revise, R.id.btn_revise_login_pwd_submit);
        waitForToast("原登录密码错误");
    }

    @Test
    public void aNewPayPasswordIsTypedTwiceTheSame() throws Exception {
        State.User user = newUser("abc123");
        FindPayPwdActivity find = open(FindPayPwdActivity.class,
                new Intent(app(), FindPayPwdActivity.class).putExtra("userName", user.phone));
        type(find, R.id.et_pay_pwd_user_id, AccountDriver.ID_NUMBER);
        type(find, R.id.et_pay_pwd_find_new_pwd, "pay111");
        type(find, R.id.et_pay_pwd_find_new_pwd_again, "pay112");
        click(find, R.id.btn_pay_pwd_find_submit);
        waitForToast("支付密码二次输入不一致");
    }

    @Test
    public void anExpiredSessionAsksToLogInAgain() throws Exception {
        State.User user = newUser("abc123");
        user.payPwd = "pay111";
        ((AppContext) app()).setUserMp(user.phone);
        changePayPassword(openRevisePayPwd(user.phone), "pay111", "pay222");
        AlertDialog dialog = waitForDialog();
        assertEquals("超过有效时间未操作，请重新登录", shadowOf(dialog).getMessage().toString());
        accept(dialog);
        openNext(LoginActivity.class);
        // Accepting the dialog opens login and clears the stored phone to an empty string.
        assertEquals("", ((AppContext) app()).getUserMp());
        // The gateway user still holds pay111, so the refused change altered nothing.
        assertEquals("pay111", user.payPwd);
    }

    /** Gets and types the SMS code on the PwdVerifyActivity just started, and opens the next screen. */
    private static <T extends Activity> T passSmsCheck(String phone, Class<T> next) throws Exception {
        return passSmsCheck(openNext(PwdVerifyActivity.class), phone, next);
    }

    /**
     * The phone must already be on the verify screen, or typed into it, because the code is
     * requested for the given phone and read back with smsCode.
     */
    private static <T extends Activity> T passSmsCheck(PwdVerifyActivity verify, String phone, Class<T> next)
            throws Exception {
        click(verify, R.id.btn_to_find_pwd_getverify);
        waitForToast("验证码已发送");
        type(verify, R.id.et_to_find_pwd_phoneverify, smsCode(phone));
        click(verify, R.id.btn_to_find_pwd_next_step);
        T screen = openNext(next);
        // Every screen after the check receives the phone as its userName extra.
        assertEquals(phone, screen.getIntent().getStringExtra("userName"));
        return screen;
    }

    private static RevisePayPwdActivity openRevisePayPwd(String phone) {
        return open(RevisePayPwdActivity.class,
                new Intent(app(), RevisePayPwdActivity.class).putExtra("userName", phone));
    }

    /**
     * The new password is typed twice, identically, so only the current password can cause a
     * refusal.
     */
    private static void changePayPassword(RevisePayPwdActivity revise, String current, String changed) {
        type(revise, R.id.et_revise_pay_pwd_current_pwd, current);
        type(revise, R.id.et_revise_pay_pwd_new_pwd, changed);
        type(revise, R.id.et_revise_pay_pwd_new_pwd_again, changed);
        click(revise, R.id.btn_revise_pay_pwd_submit);
    }

    /** USRLIQFLG of 800270, as the screens that need a pay password ask for it. */
    private static String payPasswordState(String phone) {
        return (String) call("800270", "USRMP", phone).get("USRLIQFLG");
    }
}
