/*
 * Static helpers that let Robolectric tests act as a user against the gateway replacement. Tests
 * first seed users, balances and cards under the State lock, then open activities, type, tap and
 * call waitFor, which alternately runs the main looper and sleeps until a condition holds or 2000
 * polls pass. Started activities are taken from the application's queue, so each started intent is
 * seen once. Lists, dialogs, gestures and camera photos get helpers built on the same waiting
 * loop.
 */
package com.galriren.ry.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.lock.LocusPassWordView;
import com.galriren.ry.pay.util.RequestBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gateway.Cards;
import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/**
 * Drives the screens as a user does, against the gateway replacement: users seeded in the gateway and
 * logged in, screens opened, typed into and tapped, the looper and the background tasks run until the
 * screen shows the result; lists, dialogs, photos and strokes.
 */
final class AccountDriver {

    /**
     * Shared by every seeded user and typed into registration forms, so tests can compare it with
     * what screens show.
     */
    static final String ID_NUMBER = "11010519491231002X";

    /** The pay password of the seeded users. */
    static final String PAY_PASSWORD = "147258";

    /**
     * Starts from the clock so separate runs seldom begin at the same number; atomic increments
     * keep concurrent callers on different numbers.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private AccountDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the gateway when needed and returns its state; helpers that change the state lock
     * this same object.
     */
    static State state() throws Exception {
        return Gateway.ensureStarted().state();
    }

    // ---- users and what they hold in the gateway ----

    /** A phone no user has yet. */
    static String newPhone() {
        // "139" plus the counter as 8 digits, modulo 10^8: counter 123457 gives "13900123457".
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** A registered user (real name 张三, ID_NUMBER) in the gateway, not logged in. */
    static State.User newUser(String loginPwd) throws Exception {
        State.User user = state().addUser(newPhone(), loginPwd);
        // Fills the real-name fields: the name and the shared ID number.
        user.fields.put("USERNAME", "张三");
        user.fields.put("USERNO", ID_NUMBER);
        return user;
    }

    /** A new user (login password abc123) with this state, logged in; see the other loggedIn. */
    static State.User loggedIn(String payPwd, String available, String... fields) throws Exception {
        return loggedIn(newUser("abc123"), payPwd, available, fields);
    }

    /**
     * The user with this pay password (null: none), available balance (null: none given) and fields
     * (name, value, ...: USR_STATUS, a bound reader's TERMTYPE and TERMNAME, ...), logged in through
     * LoginActivity.
     */
    static State.User loggedIn(State.User user, String payPwd, String available, String... fields) throws Exception {
        // The user's fields and ledger change under the state lock, the same lock card and
        // bankBalance take.
        synchronized (state()) {
            user.payPwd = payPwd;
            // Fields come as name, value pairs; a trailing name without a value is ignored, so
            // ("USR_STATUS", "1", "X") sets only USR_STATUS.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                user.fields.put(fields[i], fields[i + 1]);
            }
            if (available != null) {
                // Decimal text such as "100.00" is parsed exactly as a BigDecimal and handed to
                // the AVAILABLE ledger.
                Ledger.add(user, Ledger.AVAILABLE, new BigDecimal(available));
            }
        }
        // Runs after the lock is released, so this thread does not hold it while it waits for the
        // login screen to close.
        logIn(user.phone, user.loginPwd);
        return user;
    }

    /** A card of the user (settle "1": the settlement card), held in the user's name. */
    static Map<String, String> card(State.User user, String cardNo, String bankCode, String bankName, String settle)
            throws Exception {
        synchronized (state()) {
            Map<String, String> card = state().newRecord("cards", user);
            card.put("BANKCARDNO", cardNo);
            card.put("BANKCODE", bankCode);
            card.put("BANKNAME", bankName);
            // The account name copies the user's USERNAME, so the card is held in the user's name.
            card.put("ACCOUNT_NAME", user.get("USERNAME"));
            card.put("SETTLE", settle);
            return card;
        }
    }

    /** A test bank card's balance at the test bank. */
    static BigDecimal bankBalance(String cardNo) throws Exception {
        synchronized (state()) {
            // Read under the state lock so it does not interleave with seeding.
            return Cards.bankBalance(Gateway.ensureStarted(), cardNo);
        }
    }

    /** The SMS code the gateway sent to this phone, as the user reads it off the message. */
    static String smsCode(String phone) throws Exception {
        String code = state().smsCode(phone);
        // Fails the test, naming the phone, when no code was sent.
        assertNotNull("no SMS code sent to " + phone, code);
        return code;
    }

    /** Sends a code as the screens do (fields as name, value, ...) and returns the parsed reply. */
    static Map<String, Object> call(String code, String... fields) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Same pairing as loggedIn; an odd last name is dropped.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        // Runs synchronously on the calling thread and returns the parsed reply map.
        return NetCommunicate.fetchDocumentMap(RequestBuilder.build(app(), code), params);
    }

    // ---- screens ----

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** Opens the screen the app started last, checking that it is of this type. */
    static <T extends Activity> T openNext(Class<T> type) {
        // Fails when the next started activity is of another type; that intent is used up either
        // way.
        return open(type, assertStarted(type));
    }

    /** Opens the next screen of this type the app started, passing over others (system screens). */
    static <T extends Activity> T openStarted(Class<T> type) {
        return open(type, startedNext(type));
    }

    /** The next activity the app started, waiting for it. */
    static Intent startedNext() {
        // One-slot array, since the anonymous Callable can only write through a final reference.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is handed out once.
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The next activity the app started (waiting for it), checking that it is of this type. */
    static Intent assertStarted(Class<? extends Activity> type) {
        Intent next = startedNext();
        // Needs an explicit intent; compares its component's class name with the type's.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next activity of this type the app started, waiting for it and passing over the others. */
    static Intent startedNext(final Class<? extends Activity> type) {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent;
                // Drains the queue: intents of other types or without a component are discarded
                // and cannot be found later.
                while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                        next[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return next[0];
    }

    /** The message of the result screen (ShowMsgActivity) the app opened next. */
    static String shownMessage() {
        // The message travels in the intent extra "msg".
        return assertStarted(ShowMsgActivity.class).getStringExtra("msg");
    }

    /** The menu on its home tab. */
    static MenuActivity home() {
        // Runs the tasks the menu posted while starting, so the home tab is filled before the
        // caller looks.
        MenuActivity menu = open(MenuActivity.class);
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** The menu on its account tab. */
    static MenuActivity accountTab() {
        final MenuActivity menu = home();
        // rb3 switches tabs; the account tab is ready once the recharge view exists.
        click(menu, R.id.rb3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewById(R.id.recharge) != null;
            }
        });
        return menu;
    }

    /** Taps the home grid's item at position. */
    static void tapGrid(MenuActivity menu, int position) {
        GridView grid = (GridView) menu.findViewById(R.id.main_grid_view);
        // The grid may fill later, so this waits until its adapter has items.
        waitUntilFilled(grid);
        // No view is passed, and the position doubles as the item id.
        grid.performItemClick(null, position, position);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The views under root (itself included), in tree order. */
    static List<View> views(View root) {
        List<View> found = new ArrayList<View>();
        found.add(root);
        // Depth-first pre-order: root with children A (holding B) and C gives root, A, B, C.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** Every text shown under the view, each followed by "|". */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(view)) {
            // Buttons and edit fields are TextViews too, and hidden views count: views showing "a"
            // and "b" give "a|b|".
            if (v instanceof TextView) {
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    // ---- waiting ----

    /** Lets the main looper and the background tasks run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            // Each poll runs the main looper, checks, then sleeps 5 ms; 2000 polls give at least
            // ten seconds before failing.
            for (int i = 0; i < 2000; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // A condition that throws, or an interrupted sleep, fails the test with the cause
            // attached.
            throw new AssertionError(e);
        }
        fail("the screen never showed the result");
    }

    /**
     * The text is read anew on each poll, so the condition follows the view as it updates.
     */
    static Callable<Boolean> textIs(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        };
    }

    /**
     * Prefix match, for texts whose ending varies.
     */
    static Callable<Boolean> textStarts(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, id).startsWith(text);
            }
        };
    }

    /** Waits until a visible text view under the activity's window shows exactly this text. */
    static void waitUntilShown(final Activity activity, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (View view : views(activity.getWindow().getDecorView())) {
                    // Only the view's own visibility is checked, not its parents'; the decor view
                    // covers the whole window.
                    if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                            && text.equals(((TextView) view).getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts; a matching toast followed by another is missed.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitUntilFinishing(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // isFinishing turns true once the activity has called finish.
                return activity.isFinishing();
            }
        });
    }

    /** Waits until no loading dialog shows. */
    static void waitUntilIdle() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Looks at the latest dialog only; if no dialog was ever shown this returns at
                // once.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    // ---- lists ----

    /** Waits until the list has an adapter with rows. */
    static void waitUntilFilled(final AdapterView<?> list) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An adapter with zero items keeps the wait going.
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
    }

    /** Waits until the list shows this many rows (its footer not counted). */
    static void waitForRows(final ListView list, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Footers are subtracted, headers are not: 11 adapter items with one footer count
                // as 10 rows.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
            }
        });
    }

    /** Taps the list's row at position as the user does. */
    static void clickRow(ListView list, int position) {
        // The row view is built fresh from the adapter rather than taken from the screen, and the
        // position is passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the click's follow-up work on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the list that shows text (waiting for it), as the user picks a reader. */
    static void pick(final ListView list, final String text) {
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    // Matches the item's string form containing the text; the first match wins.
                    if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // Unlike clickRow, passes the adapter's own item id; row[0] is set before the condition
        // holds, so it is never -1 here.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], list.getAdapter().getItemId(row[0]));
    }

    /** The text of the row view with this id in the list's row at position. */
    static String rowText(ListView list, int position, int id) {
        // Reads a newly built row view, not the one on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The list's item at position, a map of reply fields. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> row(AdapterView<?> list, int position) {
        // Cast unchecked; items that are not maps fail with ClassCastException.
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    // ---- dialogs ----

    /** The alert dialog that shows next (a new one, not the last one shown before). */
    static AlertDialog waitForDialog() {
        // The dialog showing before the call is ignored, so calling after the expected dialog has
        // already appeared waits until failure.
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

    /** The alert dialog shown last, waiting until it shows. */
    static AlertDialog latestDialog() {
        final AlertDialog[] shown = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                // May return a dialog that was already showing before the call.
                return shown[0] != null && shown[0].isShowing();
            }
        });
        return shown[0];
    }

    /** Answers the dialog with its positive button. */
    static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the button's handlers queued on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the new dialog with this title, answers it with its positive button and sees it close. */
    static void acceptNewDialog(String title) {
        AlertDialog dialog = waitForDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        accept(dialog);
        // The positive button must have closed the dialog.
        assertFalse(dialog.isShowing());
    }

    /** The dialog shown last that holds a view with this id, waiting until one shows. */
    static Dialog dialogWith(final int id) {
        final Dialog[] shown = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = ShadowDialog.getLatestDialog();
                // The latest dialog must both show and hold the id; an older dialog with the id
                // does not count.
                return shown[0] != null && shown[0].isShowing() && shown[0].findViewById(id) != null;
            }
        });
        return shown[0];
    }

    /** The view with this id of the dialog shown last, waiting until one with it shows. */
    static View dialogView(int id) {
        return dialogWith(id).findViewById(id);
    }

    /** Types an amount and a pay password into the money screens' amount dialog and confirms. */
    static void enterAmount(Dialog dialog, String amount, String payPassword) {
        ((EditText) dialog.findViewById(R.id.la_et_txamt)).setText(amount);
        ((EditText) dialog.findViewById(R.id.la_et_pwd)).setText(payPassword);
        // Nothing waits afterwards; callers wait for the screen's result themselves.
        dialog.findViewById(R.id.la_tv_confirm).performClick();
    }

    // ---- account forms ----

    /** Types the phone and password into a new LoginActivity and taps log in. */
    static LoginActivity tryLogIn(String phone, String password) {
        // Returns without waiting, so a test can check a refused login on the still open screen.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_user_name, phone);
        type(login, R.id.et_login_user_pwd, password);
        click(login, R.id.btn_login_login);
        return login;
    }

    /** Logs in on LoginActivity and waits until it closes. */
    static void logIn(String phone, String password) {
        // If the screen never finishes, this fails after the polling limit.
        waitUntilFinishing(tryLogIn(phone, password));
    }

    /** Fills a registration form (real name, ID_NUMBER, password abc123 and passwordAgain) and confirms. */
    static void register(Activity form, String realName, String passwordAgain) {
        type(form, R.id.et_register_real_name, realName);
        type(form, R.id.et_register_identity_card_no, ID_NUMBER);
        // The first password is always abc123; passwordAgain lets a test type a mismatch.
        type(form, R.id.et_register_user_pwd, "abc123");
        type(form, R.id.et_register_user_pwd_again, passwordAgain);
        click(form, R.id.btn_register_confirm);
    }

    // ---- touches and photos ----

    /** Draws one stroke through the points (0 to 8, row by row) of the pad. */
    static void draw(LocusPassWordView pad, int... points) {
        ShadowLooper.idleMainLooper();
        // The pad is taken as a square 3 x 3 grid sized by its shorter side and centred.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        // Zero means the pad has no layout size yet, so no point could be placed.
        if (cell == 0) {
            fail("the gesture pad has no size");
        }
        float[] xy = new float[2 * points.length];
        for (int i = 0; i < points.length; i++) {
            // Point p sits at column p % 3, row p / 3, cell centre. On 300 x 400: cell 100,
            // vertical offset 50, point 4 at (150, 200), point 8 at (250, 300).
            xy[2 * i] = (pad.getWidth() - 3 * cell) / 2 + (points[i] % 3 + 0.5f) * cell;
            xy[2 * i + 1] = (pad.getHeight() - 3 * cell) / 2 + (points[i] / 3 + 0.5f) * cell;
        }
        stroke(pad, xy);
    }

    /** Draws one stroke on the view through the points (x, y, x, y, ...), as a finger does. */
    static void stroke(View view, float... xy) {
        ShadowLooper.idleMainLooper();
        // All events share one down time, as one gesture's events do.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i + 1 < xy.length; i += 2) {
            // The first pair goes down, the rest move; needs at least one x, y pair.
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // The finger lifts at the last point; a single pair makes a tap.
        touch(view, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Events come from a pool, so each is recycled once dispatched.
        event.recycle();
    }

    /** Takes a 320 x 240 photo with the view that opens the camera (see the other takePhoto). */
    static void takePhoto(Activity activity, int viewId) throws Exception {
        takePhoto(activity, viewId, 320, 240);
    }

    /**
     * Taps the view that opens the camera and returns a photo of this size as the camera app does: a
     * JPEG in EXTRA_OUTPUT. The device's media store (which the host asks to scan a file address handed
     * to the camera) keeps the file address.
     */
    static void takePhoto(Activity activity, int viewId, int width, int height) throws Exception {
        // Registers MediaHost under the media store authority so the app's media store calls reach
        // it.
        Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        click(activity, viewId);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same intent also sits in the application's started queue; taking it here keeps later
        // startedNext calls from seeing it.
        assertEquals(camera, shadowOf(app()).getNextStartedActivity());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes where the app asked; the URI's path must be a writable file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        // Hue from viewId % 97 gives different views different colours; viewId 200 gives hue 6/97.
        g.setColor(new Color(Color.HSBtoRGB(viewId % 97 / 97f, 0.5f, 0.8f)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(photo, "jpg", new File(output.getPath()));
        // Null data, since the photo lies in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The media store of the device the app runs on, as the camera intents use it. */
    public static class MediaHost extends ContentProvider {

        /** Scanning a file (arg: its path) gives it an address: here its file address. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // True marks the provider as loaded; the operations below answer with nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
