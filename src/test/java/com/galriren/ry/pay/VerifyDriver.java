package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;
import gateway.State;

/** Drives the verification and bank-card screens: users in a given review state, photos, list pickers. */
final class VerifyDriver {

    /** The test bank's card of 张三 (工商银行, reserved phone 13800000001). */
    static final String CARD = "6222020200112233445";

    private VerifyDriver() {
    }

    /** A logged-in user (张三) with this real-name status, the four-factor check done. */
    static State.User user(String status) throws Exception {
        State.User user = newUser("abc123");
        user.fields.put("USR_STATUS", status);
        user.fields.put("FOUR_FACTOR_STATUS", "1");
        user.fields.put("MER_STATUS", "0");
        logIn(user.phone, "abc123");
        return user;
    }

    /** A logged-in, verified user with pay password 123456 and this settlement card of 工商银行. */
    static State.User verifiedUser(String cardNo) throws Exception {
        State.User user = user("2");
        user.payPwd = "123456";
        user.fields.put("BANK_FLAG", "1");
        settlementCard(user, cardNo, "102", "工商银行");
        return user;
    }

    /** The user's settlement card, at a branch in 北京. */
    static void settlementCard(State.User user, String cardNo, String bankCode, String bankName) throws Exception {
        Map<String, String> card = record(user, "cards");
        card.put("SETTLE", "1");
        card.put("BAKOPENNUM", "B" + user.phone);
        for (String[] field : new String[][] {{"BANKCARDNO", cardNo}, {"BANKCODE", bankCode}, {"BANKNAME", bankName},
            {"ACCOUNT_NAME", "张三"}, {"PROVINCEID", "110000"}, {"PROVINCE", "北京市"}, {"CITYID", "110100"},
            {"CITY", "北京市"}, {"BRANCHNAME", "西单支行"}}) {
            card.put(field[0], field[1]);
        }
    }

    /** The real-name material a user sent before: six photos and this card. */
    static void sentMaterial(State.User user, String cardNo, String bankCode) throws Exception {
        Map<String, String> material = record(user, "realname");
        for (String photo : new String[] {"CERT_FRONT", "CERT_BACK", "PER_CERT", "BANK_FRONT", "BANK_BACK", "PER_BANK"}) {
            material.put(photo, "320x240 1829 bytes");
        }
        material.put("BANKCARDNO", cardNo);
        material.put("BANKCODE", bankCode);
        material.put("PROVINCE", "110000");
        material.put("CITY", "110100");
        material.put("BRANCHNAME", "西单支行");
    }

    static Map<String, String> record(State.User user, String table) throws Exception {
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("USRMP", user.phone);
        Gateway.ensureStarted().state().table(table).add(record);
        return record;
    }

    /**
     * Taps the view that opens the camera and returns a photo as the camera app does: a JPEG in EXTRA_OUTPUT.
     * The device's media store (which the host asks to scan a file address handed to the camera) keeps
     * the file address.
     */
    static void takePhoto(Activity activity, int viewId) throws Exception {
        Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        click(activity, viewId);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(camera, shadowOf(AccountDriver.app()).getNextStartedActivity());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, Color.HSBtoRGB(viewId % 97 / 97f, 0.5f, 0.8f));
            }
        }
        ImageIO.write(image, "jpg", new File(output.getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Taps the button that opens a list (loading it first where the screen does) and picks the item. */
    static void choose(Activity activity, int buttonId, final String item) {
        waitUntilIdle();
        click(activity, buttonId);
        final AlertDialog[] list = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = ShadowAlertDialog.getLatestAlertDialog();
                return list[0] != null && list[0].isShowing() && !(list[0] instanceof ProgressDialog)
                        && shadowOf(list[0]).getItems() != null
                        && Arrays.asList(shadowOf(list[0]).getItems()).contains(item);
            }
        });
        shadowOf(list[0]).clickOnItem(Arrays.asList(shadowOf(list[0]).getItems()).indexOf(item));
        waitUntilIdle();
    }

    /** Bank, province (its first city follows), branch and the card number twice on a card form. */
    static void fillCard(Activity form, String bank, String province, String cardNo, String cardNoAgain) {
        choose(form, R.id.btn_bank_info_write_bank_name, bank);
        choose(form, R.id.btn_bank_info_write_bank_province, province);
        type(form, R.id.et_bank_info_write_bank_branch, "西单支行");
        type(form, R.id.et_bank_info_write_bank_num, cardNo);
        type(form, R.id.et_bank_info_write_bank_num_again, cardNoAgain);
    }

    /** Waits until no loading dialog shows. */
    static void waitUntilIdle() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
