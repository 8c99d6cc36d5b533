package com.galriren.ry.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galriren.ry.pay.lock.LocusPassWordView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;
import gateway.State;

/** Drives the account screens as a user does, against the gateway replacement. */
final class AccountDriver {

    static final String ID_NUMBER = "11010519491231002X";

    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private AccountDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone no user has yet. */
    static String newPhone() {
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** A registered user (real name 张三, ID_NUMBER) in the gateway, not logged in. */
    static State.User newUser(String loginPwd) throws Exception {
        State.User user = Gateway.ensureStarted().state().addUser(newPhone(), loginPwd);
        user.fields.put("USERNAME", "张三");
        user.fields.put("USERNO", ID_NUMBER);
        return user;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** Opens the screen the app started last, checking that it is of this type. */
    static <T extends Activity> T openNext(Class<T> type) {
        Intent next = startedNext();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** The next activity the app started, waiting for it. */
    static Intent startedNext() {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Lets the main looper and the background tasks run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 2000; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("the screen never showed the result");
    }

    static Callable<Boolean> textIs(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        };
    }

    static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The alert dialog that shows next (a new one, not the last one shown before). */
    static AlertDialog waitForDialog() {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        final AlertDialog[] shown = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                return shown[0] != null && shown[0] != before && shown[0].isShowing();
            }
        });
        return shown[0];
    }

    static void waitUntilFinishing(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** The SMS code the gateway sent to this phone, as the user reads it off the message. */
    static String smsCode(String phone) throws Exception {
        String code = Gateway.ensureStarted().state().smsCode(phone);
        assertNotNull("no SMS code sent to " + phone, code);
        return code;
    }

    /** Logs in on LoginActivity and waits until it closes. */
    static void logIn(String phone, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_user_name, phone);
        type(login, R.id.et_login_user_pwd, password);
        click(login, R.id.btn_login_login);
        waitUntilFinishing(login);
    }

    /** Draws one stroke through the points (0 to 8, row by row) of the pad. */
    static void draw(LocusPassWordView pad, int... points) {
        ShadowLooper.idleMainLooper();
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        if (cell == 0) {
            fail("the gesture pad has no size");
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float x = (pad.getWidth() - 3 * cell) / 2 + (points[i] % 3 + 0.5f) * cell;
            float y = (pad.getHeight() - 3 * cell) / 2 + (points[i] / 3 + 0.5f) * cell;
            touch(pad, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length - 1) {
                touch(pad, down, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
