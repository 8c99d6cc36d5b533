package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.draw;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.lock.LockActivity;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.ry.pay.lock.SetLockActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;
import gateway.State;

/** The gesture lock: set on SetLockActivity after the login password, unlocked on LockActivity. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    private State.User user;

    @Before
    public void logInANewUser() throws Exception {
        Gateway.ensureStarted();
        user = newUser("abc123");
        logIn(user.phone, "abc123");
    }

    @Test
    public void aGestureIsSetAndUnlocks() {
        PwdManageActivity manage = open(PwdManageActivity.class);
        assertEquals("关闭", text(manage, R.id.status));
        click(manage, R.id.hand_lock);
        typeLoginPassword("abc123");
        SetLockActivity set = openNext(SetLockActivity.class);
        draw(pad(set), 0, 1, 2, 5, 8);
        assertEquals("请再次绘制手势密码", hint(set));
        draw(pad(set), 0, 1, 2, 5, 8);
        waitForToast("手势密码设置成功");
        assertTrue(set.isFinishing());
        assertTrue(manage.checkLockPassword(user.phone));

        // a fresh process: no one logged in, and the bound reader known only to the gateway
        user.fields.put("TER_ACTION", "6300112233445566");
        ((AppContext) app()).setUserMp("");
        ((AppContext) app()).setCallbackUrl(null);
        final LockActivity lock = open(LockActivity.class);
        assertEquals(user.phone, text(lock, R.id.lock_user));
        draw(pad(lock), 0, 1, 2, 5, 8);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lock.isFinishing();
            }
        });
        assertEquals(user.phone, ((AppContext) app()).getUserMp());
        assertEquals("张三", ((AppContext) app()).getMerchantId());
        assertEquals("6300112233445566", ((AppContext) app()).getCallbackUrl());
    }

    @Test
    public void theLockIsSetOnlyAfterTheLoginPassword() {
        PwdManageActivity manage = open(PwdManageActivity.class);
        click(manage, R.id.hand_lock);
        typeLoginPassword("abc999");
        waitForToast("手机号或登录密码错误");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aGestureOfFewPointsOrDrawnTwiceDifferentlyIsNotSaved() {
        SetLockActivity set = open(SetLockActivity.class);
        draw(pad(set), 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", hint(set));
        draw(pad(set), 0, 1, 2, 5);
        draw(pad(set), 0, 1, 2, 4);
        assertEquals("两次绘制不一致，请重新绘制", hint(set));
        assertFalse(set.isFinishing());
        assertEquals("", pad(set).getPassword());
    }

    @Test
    public void aWrongGestureDoesNotUnlock() {
        app().getSharedPreferences(LocusPassWordView.class.getName(), 0).edit()
                .putString("password", user.phone + "01258").commit();
        ((AppContext) app()).setUserMp("");
        LockActivity lock = open(LockActivity.class);
        draw(pad(lock), 0, 1, 2, 5);
        assertEquals("手势密码错误，请重新绘制", hint(lock));
        assertFalse(lock.isFinishing());
        assertEquals("", ((AppContext) app()).getUserMp());
        click(lock, R.id.lock_to_login);
        openNext(LoginActivity.class);
    }

    /** Types the login password into PwdManageActivity's check dialog and confirms. */
    private static void typeLoginPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static LocusPassWordView pad(android.app.Activity screen) {
        return (LocusPassWordView) screen.findViewById(R.id.lock_view);
    }

    private static String hint(android.app.Activity screen) {
        return text(screen, R.id.lock_hint);
    }
}
