/*
 * Follows the launcher path by building each activity in turn with Robolectric and advancing the
 * main looper through runFor, which also returns the last intent the app started. The first pass
 * goes splash, guide, menu and checks that the first-run flag in "cft_first_pref" was cleared. A
 * second splash then goes straight to the menu, so the two passes must run in this order within
 * the one test.
 */
package com.galriren.ry.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.fragment.TabOneFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;

/** The launcher path: splash, the guide on the first run only, then the menu with the gateway's notices and version. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void firstRunGoesThroughTheGuideLaterRunsStraightToTheMenu() throws Exception {
        Gateway.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(StartPageActivity.class).setup();
        // Four simulated seconds cover the splash delay; on a first run it starts the guide.
        Intent next = runFor(4);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // The enter button starts hidden; after ten simulated seconds the guide starts the menu
        // itself and finishes.
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.guide_enter).getVisibility());
        next = runFor(10);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // The default is true, so a flag that was never written fails this check.
        assertFalse(app.getSharedPreferences("cft_first_pref", 0).getBoolean("isFirstIn", true));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        // Two seconds let the menu's startup requests answer before the fragment and dialog are
        // checked.
        runFor(2);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TabOneFragment);
        for (int id : new int[] {R.id.rb1, R.id.rb2, R.id.rb3, R.id.tv1, R.id.tv7}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // The version check (800190) stored the version name; the splash's notices (800246) show the first unread one.
        assertEquals("1.0", ((AppContext) app).getOperatorId());
        assertNotNull(ShadowDialog.getLatestDialog());
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertTrue(notice.getText().length() > 0);

        // The flag is now false, so this splash skips the guide.
        Robolectric.buildActivity(StartPageActivity.class).setup();
        next = runFor(4);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Lets the app run for the given simulated seconds (AsyncTasks included) and returns the activity it started last. */
    private static Intent runFor(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // Ten steps of 100 ms per second, e.g. runFor(4) idles forty times.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep gives background threads time to post their results before the
            // next idle.
            Thread.sleep(5);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // getNextStartedActivity removes each intent it returns, so only the latest one is
                // kept; the result is null if nothing started.
                started = next;
            }
        }
        return started;
    }
}
