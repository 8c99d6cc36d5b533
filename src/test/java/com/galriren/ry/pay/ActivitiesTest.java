/*
 * Tests the promotions screens with Robolectric against the gateway state that AccountDriver
 * shares. User fields are edited inside synchronized(state()) blocks so that the gateway reads
 * them in a consistent form. One test sets up a registered friend who was referred by the user,
 * shares the invitation and then reads the friend list. The other test removes the user's reader
 * type so that joining is refused, puts it back to start the recharge, and then records a matching
 * order to show the offer turns off. openActivity opens the list and taps a row, and both tests
 * use it.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.rowText;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilShown;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static com.galriren.ry.pay.JobDriver.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.AboutActive;
import com.galriren.ry.pay.activitys.ActiveDetail;
import com.galriren.ry.pay.activitys.ShareFriend;
import com.galriren.ry.pay.bank.CashRechargeActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import gateway.State;

/** Activities: the invitation shared with its link and the invited friends; joining the pay-to-join activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void theInvitationIsSharedWithTheUsersLinkAndListsTheFriendsWhoRegistered() throws Exception {
        State.User user = loggedIn();
        // The friend's RECOMMENDUSRMP is set to the user's phone, which ties the friend to the
        // user. USR_STATUS "2" is the status that the list row shows as 已认证, as checked at the end
        // of the test.
        State.User friend = newUser("xyz789");
        synchronized (state()) {
            friend.fields.put("USERNAME", "李四");
            friend.fields.put("RECOMMENDUSRMP", user.phone);
            friend.fields.put("USR_STATUS", "2");
        }

        ActiveDetail detail = openActivity(1);
        waitUntilShown(detail, "邀请好友");
        click(detail, R.id.next);
        // Item 2 is the third entry of the share dialog. It starts a chooser whose EXTRA_INTENT
        // wraps the real ACTION_SEND intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent chooser = startedNext();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text must end with the register query carrying the user's phone. This is the
        // same value stored in the friend's RECOMMENDUSRMP, which is why the friend shows up in
        // the list.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("register?RECOMMENDUSRMP=" + user.phone));

        click(detail, R.id.tv);
        ShareFriend friends = openNext(ShareFriend.class);
        ListView list = (ListView) friends.findViewById(R.id.lv);
        waitForRows(list, 1);
        assertEquals("李四", rowText(list, 0, R.id.tv1));
        // The phone number is masked as its first three digits, four stars, then everything from
        // index 7 on. For example, 13800000001 becomes 138****0001.
        assertEquals(friend.phone.substring(0, 3) + "****" + friend.phone.substring(7), rowText(list, 0, R.id.tv2));
        assertEquals("已认证", rowText(list, 0, R.id.tv4));
    }

    @Test
    public void joiningThePayActivityNeedsABoundReaderAndIsOfferedOnce() throws Exception {
        State.User user = loggedIn();
        String reader;
        synchronized (state()) {
            // remove returns the old value so it can be restored below. The detail screen stays
            // open, so a second click on next is checked again against the restored field.
            reader = user.fields.remove("TERMTYPE");
        }
        ActiveDetail detail = openActivity(0);
        waitUntilShown(detail, "充值有礼");
        click(detail, R.id.next);
        waitForToast("请先进行实名认证、刷卡头绑定的操作");
        // A refused join shows the toast and also starts AuthenticationActivity.
        assertStarted(AuthenticationActivity.class);

        synchronized (state()) {
            user.fields.put("TERMTYPE", reader);
        }
        click(detail, R.id.next);
        Intent recharge = assertStarted(CashRechargeActivity.class);
        // The recharge screen receives the fixed amount 10.00 and txntype "06" from the activity.
        assertEquals("10.00", recharge.getStringExtra("txamt"));
        assertEquals("06", recharge.getStringExtra("txntype"));

        // This records a paid order of the same amount and TXNTYPE "06" as the recharge intent. A
        // detail screen opened afterwards must have next disabled, so the activity is offered only
        // once.
        order(user, "4", "活动充值", "10.00", "TXNTYPE", "06");
        ActiveDetail joined = openActivity(0);
        waitUntilShown(joined, "充值有礼");
        assertFalse(joined.findViewById(R.id.next).isEnabled());
    }

    /** Opens the activity list and taps the activity at position. */
    private static ActiveDetail openActivity(final int position) {
        AboutActive activities = open(AboutActive.class);
        final LinearLayout list = (LinearLayout) activities.findViewById(R.id.ll);
        // Rows are added to the LinearLayout only after the list loads. Tapping before
        // getChildCount passes position would reach a missing child.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > position;
            }
        });
        list.getChildAt(position).performClick();
        return openNext(ActiveDetail.class);
    }
}
