/*
 * Boots the app in Robolectric the way a device would and reports the screen it settles on. start
 * picks the launch intent and builds that activity, then advances the main looper in 100 ms steps.
 * Every in-app activity the app starts is built in turn and resets the quiet timer, so the run
 * ends after QUIET_SECONDS of simulated time with no new screen. The final visible view tree, any
 * showing dialog and the last toast are then printed, and an optional PNG is written.
 */
package com.galriren.ry.pay.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/**
 * Runs the app as the Android host would: starts the gateway replacement, launches the manifest's
 * launcher activity (or -Dapp.activity, as "am start -n" does), lets the main looper run, follows each
 * activity the app starts, and prints the screen it ends on. Not a *Test class: StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /** Simulated seconds the app runs for after the last screen change (the first-run guide turns its pages for 9 s). */
    private static final int QUIET_SECONDS = 10;

    @Test
    public void start() throws Exception {
        // The gateway replacement starts before any activity is built, because setup() below
        // already runs the first screen's lifecycle.
        Gateway.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no launcher activity in the manifest");
            }
        } else {
            // A leading dot marks a manifest-style short name: ".Main" becomes the package name
            // followed by ".Main".
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        System.out.println("Application: " + app.getClass().getName());
        Activity current = launch(intent);
        long quietMillis = 0;
        while (quietMillis < QUIET_SECONDS * 1000L) {
            // Each pass moves the simulated clock 100 ms and runs the tasks that fall due. The
            // real 20 ms pause gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // This counts simulated time, not real time: ten seconds of quiet takes 100 passes.
            quietMillis += 100;
            // Started intents are taken one per pass, in the order they were started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ComponentName component = next.getComponent();
                // Implicit intents have no component, and intents for another package cannot be
                // built here, so both are only reported.
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    System.out.println("Started outside the app: " + next);
                } else {
                    current = launch(next);
                    quietMillis = 0;
                }
            }
        }
        // The report uses the last launched activity, which may already be finishing if it closed
        // itself.
        System.out.println("Screen: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        View root = current.getWindow().getDecorView();
        dump(root, "  ");
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("app.screenshot", "");
        if (!png.isEmpty()) {
            screenshot(root, new File(png));
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // launch expects an explicit intent. Both the package manager's launch intent and the
        // setClassName intent carry a component.
        String cls = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            type = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException(cls + " is not in the build yet (see the README's list of parts left out)", e);
        }
        System.out.println("Start: " + cls);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, as a real launch does.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void screenshot(View root, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap refuses a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id made at runtime has no entry name and makes getResourceEntryName throw.
                // The catch below swallows that, so the view is still printed.
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if (view instanceof TextView) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(sb);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child is indented two spaces deeper than its parent.
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
