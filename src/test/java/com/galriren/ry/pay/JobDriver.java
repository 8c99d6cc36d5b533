package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import gateway.Gateway;
import gateway.Ledger;
import gateway.State;

/** Helpers of the record, wealth, loan, activity and help tests: a logged-in user, seeded orders, lists, photos. */
final class JobDriver {

    static final String PAY_PASSWORD = "147258";

    private JobDriver() {
    }

    static State state() throws Exception {
        return Gateway.ensureStarted().state();
    }

    /** A user logged in through the login screen, with a pay password, verified and with a bound reader. */
    static State.User loggedIn() throws Exception {
        State.User user = newUser("abc123");
        synchronized (state()) {
            user.payPwd = PAY_PASSWORD;
            user.fields.put("USR_STATUS", "2");
            user.fields.put("BANK_FLAG", "1");
            user.fields.put("TERMTYPE", "L04");
            user.fields.put("TERMNAME", "蓝牙刷卡器");
        }
        logIn(user.phone, "abc123");
        return user;
    }

    /** A successful order of the user, with extra fields given as field, value, field, value, ... */
    static Map<String, String> order(State.User user, String pageFlags, String name, String amount, String... fields)
            throws Exception {
        synchronized (state()) {
            Map<String, String> order = Ledger.order(state(), user, pageFlags, name, new BigDecimal(amount));
            for (int i = 0; i + 1 < fields.length; i += 2) {
                order.put(fields[i], fields[i + 1]);
            }
            return order;
        }
    }

    static String field(State.User user, String field) throws Exception {
        synchronized (state()) {
            return user.get(field);
        }
    }

    /** Waits until the list shows this many rows (its footer not counted). */
    static void waitForRows(final ListView list, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
            }
        });
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of the row view with this id in the list's row at position. */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Whether a text view under the activity's window shows exactly this text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitUntilShown(final Activity activity, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    /** Taps the view that opens the camera and answers with a photo of the given size where the screen asked. */
    static void takePhoto(Activity activity, int viewId, int width, int height) throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        activity.findViewById(viewId).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(new Color(viewId * 40 & 0xFF, 120, 200));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(photo, "jpg", file);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The device's media store, which the host asks to scan a file address handed to the camera: it keeps the address. */
    public static class DeviceMediaStore extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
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
