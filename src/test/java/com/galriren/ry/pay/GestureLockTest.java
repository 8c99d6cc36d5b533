/*
 * Drives the gesture lock end to end under Robolectric against the in-process gateway. Before each
 * test a fresh user is created and logged in with abc123. A test then either records a gesture
 * through PwdManageActivity's password dialog and SetLockActivity, or seeds a saved gesture
 * directly, and opens LockActivity to unlock. setGesture is the shared precondition for the unlock
 * tests. pad and hint read the pattern view and its hint line from whichever lock screen is open,
 * since both screens use the same ids.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.draw;
import static com.galriren.ry.pay.AccountDriver.home;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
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

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/** The gesture lock: set on SetLockActivity after the login password, unlocked on LockActivity. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    /**
     * Recreated before every test, so no gesture or session carries over from one test to the
     * next; its phone is the login name and also the prefix of the stored gesture.
     */
    private State.User user;

    @Before
    public void logInANewUser() throws Exception {
        // The gateway is started before the user is created and logged in against it.
        Gateway.ensureStarted();
        user = newUser("abc123");
        logIn(user.phone, "abc123");
    }

    @Test
    public void aGestureIsSetAndUnlocks() {
        // Leaves 0-1-2-5-8 saved for this user, so the lock below has something to match.
        setGesture();

        // a fresh process: no one logged in, and the bound reader known only to the gateway
        user.fields.put("TER_ACTION", "6300112233445566");
        ((AppContext) app()).setUserMp("");
        ((AppContext) app()).setCallbackUrl(null);
        // The lock still shows the user's phone although the logged-in phone was just cleared, so
        // it does not take the name from getUserMp.
        final LockActivity lock = open(LockActivity.class);
        assertEquals(user.phone, text(lock, R.id.lock_user));
        draw(pad(lock), 0, 1, 2, 5, 8);
        // Finishing is the only sign the drawn gesture was accepted, and it happens later, so the
        // test polls for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lock.isFinishing();
            }
        });
        // All three values were cleared or unset before the unlock, so matching them here shows
        // that unlocking restored the session; the last one is the TER_ACTION value put on the
        // user above.
        assertEquals(user.phone, ((AppContext) app()).getUserMp());
        assertEquals("张三", ((AppContext) app()).getMerchantId());
        assertEquals("6300112233445566", ((AppContext) app()).getCallbackUrl());
    }

    /**
     * Log out on the More tab (800012 ends the gateway's session); the account tab then opens the
     * lock, whose gesture logs in at the gateway again, so the balance query goes through.
     */
    @Test
    public void afterALogOutTheGestureLogsInAtTheGatewayAgain() throws Exception {
        setGesture();
        final MenuActivity menu = home();
        // rb4 is the More tab; the pending transaction is executed so its fragment has a view
        // before tv7 is looked up.
        click(menu, R.id.rb4);
        menu.getSupportFragmentManager().executePendingTransactions();
        menu.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.tv7).performClick();
        // Confirms the log-out dialog; the phone becomes "" only after the log-out completes,
        // hence the wait.
        accept(latestDialog());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(((AppContext) app()).getUserMp());
            }
        });
        // The gateway's session is gone too, not only the app's stored phone.
        assertFalse(state().loggedIn(user));

        click(menu, R.id.rb3);
        menu.getSupportFragmentManager().executePendingTransactions();
        // With no one logged in, recharge on the account tab leads to the lock instead of
        // recharging.
        click(menu, R.id.recharge);
        final LockActivity lock = openNext(LockActivity.class);
        draw(pad(lock), 0, 1, 2, 5, 8);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lock.isFinishing();
            }
        });
        // Drawing the gesture logged in at the gateway again, not just locally.
        assertTrue(state().loggedIn(user));
        // The balance is credited only now, so the 12.34 shown below can only come from a query
        // made under the new session.
        Ledger.add(user, Ledger.AVAILABLE, new BigDecimal("12.34"));
        // Switching to rb1 and back to rb3 makes the account tab appear again and query the
        // balance.
        click(menu, R.id.rb1);
        menu.getSupportFragmentManager().executePendingTransactions();
        click(menu, R.id.rb3);
        menu.getSupportFragmentManager().executePendingTransactions();
        waitFor(textIs(menu, R.id.availacash, "12.34"));
    }

    @Test
    public void theLockIsSetOnlyAfterTheLoginPassword() {
        PwdManageActivity manage = open(PwdManageActivity.class);
        click(manage, R.id.hand_lock);
        // abc999 is not the password set up in logInANewUser, so the check must fail.
        typeLoginPassword("abc999");
        waitForToast("手机号或登录密码错误");
        // No activity was started, so SetLockActivity never opened after the wrong password.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aGestureOfFewPointsOrDrawnTwiceDifferentlyIsNotSaved() {
        SetLockActivity set = open(SetLockActivity.class);
        // Three points are below the four-point minimum, so this draw is rejected before it counts
        // as a first entry.
        draw(pad(set), 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", hint(set));
        // 0-1-2-5 is accepted as the first entry; 0-1-2-4 then differs from it, which brings the
        // mismatch hint.
        draw(pad(set), 0, 1, 2, 5);
        draw(pad(set), 0, 1, 2, 4);
        assertEquals("两次绘制不一致，请重新绘制", hint(set));
        assertFalse(set.isFinishing());
        // The screen stays open and the pad holds no password, so neither attempt was saved.
        assertEquals("", pad(set).getPassword());
    }

    @Test
    public void aWrongGestureDoesNotUnlock() {
        // Seeds the preferences named by LocusPassWordView's class with the phone followed by
        // 01258, the points of the gesture the other tests draw; the draw below of 0-1-2-5
        // therefore misses.
        app().getSharedPreferences(LocusPassWordView.class.getName(), 0).edit()
                .putString("password", user.phone + "01258").commit();
        ((AppContext) app()).setUserMp("");
        LockActivity lock = open(LockActivity.class);
        draw(pad(lock), 0, 1, 2, 5);
        assertEquals("手势密码错误，请重新绘制", hint(lock));
        assertFalse(lock.isFinishing());
        assertEquals("", ((AppContext) app()).getUserMp());
        // The lock offers a way back to the password login.
        click(lock, R.id.lock_to_login);
        openNext(LoginActivity.class);
    }

    /** Sets the gesture 0-1-2-5-8 on PwdManageActivity after the login password. */
    private void setGesture() {
        PwdManageActivity manage = open(PwdManageActivity.class);
        // The status reads off, which shows the fresh user starts with no gesture.
        assertEquals("关闭", text(manage, R.id.status));
        click(manage, R.id.hand_lock);
        // Only the correct login password opens SetLockActivity; the wrong one is covered by
        // theLockIsSetOnlyAfterTheLoginPassword.
        typeLoginPassword("abc123");
        SetLockActivity set = openNext(SetLockActivity.class);
        // The first draw only asks for the same gesture again; the second identical draw saves it
        // and finishes the screen.
        draw(pad(set), 0, 1, 2, 5, 8);
        assertEquals("请再次绘制手势密码", hint(set));
        draw(pad(set), 0, 1, 2, 5, 8);
        waitForToast("手势密码设置成功");
        assertTrue(set.isFinishing());
        // The gesture is now stored for this user's phone.
        assertTrue(manage.checkLockPassword(user.phone));
    }

    /** Types the login password into PwdManageActivity's check dialog and confirms. */
    private static void typeLoginPassword(String password) {
        // Reads the latest dialog, so it must run right after the click that opened the password
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
    }

    /**
     * SetLockActivity and LockActivity both use lock_view, so one helper serves both.
     */
    private static LocusPassWordView pad(android.app.Activity screen) {
        return (LocusPassWordView) screen.findViewById(R.id.lock_view);
    }

    private static String hint(android.app.Activity screen) {
        return text(screen, R.id.lock_hint);
    }
}
