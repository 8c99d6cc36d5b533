/*
 * Drives registration and login end to end against the in-process gateway: the phone availability
 * check, the SMS code, the agreement page and the register form, then login and the remembered
 * credentials. startGateway runs before every test so that helpers and direct state reads find the
 * gateway running. Results are read from three places: the app's AppContext, its "config" shared
 * preferences and the gateway's user table.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.acceptNewDialog;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newPhone;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.register;
import static com.galriren.ry.pay.AccountDriver.smsCode;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.tryLogIn;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFinishing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galriren.pay.net.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Gateway;
import gateway.State;

/** Registering (phone check, SMS code, agreement, register) and logging in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {

    @Before
    public void startGateway() throws Exception {
        Gateway.ensureStarted();
    }

    @Test
    public void aNewUserRegistersAndLogsIn() throws Exception {
        String phone = newPhone();
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.btn_login_register);
        final MobileVerifyActivity verify = openNext(MobileVerifyActivity.class);
        type(verify, R.id.et_mobile_verify_phone, phone);
        // The availability check runs as the phone is typed; "可用" is shown for a number not yet
        // registered.
        waitFor(textIs(verify, R.id.tv_mobile_verify_isexist, "可用"));

        click(verify, R.id.tv_my_bank_card_add_agree);
        RegisterAgreementActivity agreement = openNext(RegisterAgreementActivity.class);
        waitFor(textIs(agreement, R.id.title, "用户注册协议"));
        String content = text(agreement, R.id.aa_tv_content);
        // content is also the assertion message, so a failure shows the text that was loaded.
        assertTrue(content, content.startsWith("\n●本协议是"));
        // Closing the agreement returns to the verify screen, which the rest of the flow keeps
        // using.
        agreement.finish();

        click(verify, R.id.btn_mobile_verify_getverify);
        waitForToast("验证码已发送");
        // smsCode reads the code the gateway issued for this phone.
        type(verify, R.id.et_mobile_verify_phoneverify, smsCode(phone));
        ((CheckBox) verify.findViewById(R.id.cb_my_bank_card_add_agree)).setChecked(true);
        click(verify, R.id.btn_mobile_verify_next_step);
        RegisterActivity form = openNext(RegisterActivity.class);
        register(form, "李四", "abc123");
        acceptNewDialog("注册成功，请登录");
        // Accepting the success dialog finishes both the form and the verify screen behind it.
        assertTrue(form.isFinishing());
        assertTrue(verify.isFinishing());

        logIn(phone, "abc123");
        // After login the AppContext holds the phone as getUserMp and the registered name as
        // getMerchantId.
        assertEquals(phone, ((AppContext) login.getApplication()).getUserMp());
        assertEquals("李四", ((AppContext) login.getApplication()).getMerchantId());
        assertEquals(phone, login.getSharedPreferences("config", 0).getString("username", ""));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        State.User user = newUser("abc123");
        LoginActivity login = tryLogIn(user.phone, "abc124");
        waitForToast("手机号或登录密码错误");
        assertFalse(login.isFinishing());
        // A refused login leaves the phone out of the AppContext.
        assertFalse(user.phone.equals(((AppContext) login.getApplication()).getUserMp()));
    }

    @Test
    public void aRememberedPasswordIsFilledInNextTime() throws Exception {
        State.User user = newUser("abc123");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_user_name, user.phone);
        type(login, R.id.et_login_user_pwd, "abc123");
        // Ticking the remember toggle before logging in makes the next LoginActivity fill in both
        // fields and the toggle.
        click(login, R.id.tb_login_remember_user_name);
        click(login, R.id.btn_login_login);
        waitUntilFinishing(login);

        LoginActivity again = open(LoginActivity.class);
        assertEquals(user.phone, text(again, R.id.et_login_user_name));
        assertEquals("abc123", text(again, R.id.et_login_user_pwd));
        assertTrue(((CompoundButton) again.findViewById(R.id.tb_login_remember_user_name)).isChecked());
    }

    @Test
    public void aRegisteredPhoneCannotAskForACode() throws Exception {
        State.User user = newUser("abc123");
        MobileVerifyActivity verify = open(MobileVerifyActivity.class);
        type(verify, R.id.et_mobile_verify_phone, user.phone);
        waitFor(textIs(verify, R.id.tv_mobile_verify_isexist, "已存在"));
        // For a registered phone the code button stays disabled.
        assertFalse(verify.findViewById(R.id.btn_mobile_verify_getverify).isEnabled());
    }

    @Test
    public void registeringNeedsThePasswordTwiceTheSame() throws Exception {
        String phone = newPhone();
        // The form is opened directly with the phone in "userName", skipping the verification
        // screen.
        register(open(RegisterActivity.class,
                new Intent(AccountDriver.app(), RegisterActivity.class).putExtra("userName", phone)), "李四", "abc124");
        waitForToast("登录密码二次输入不一致");
        // The refusal leaves no user stored for the phone.
        assertNull(Gateway.ensureStarted().state().user(phone));
    }
}
