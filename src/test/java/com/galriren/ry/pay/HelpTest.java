/*
 * Exercises the About screen, notices, feedback, an agreement screen and the personal tab. Most
 * tests start from JobDriver's logged-in user and follow each click to the next started activity
 * with openNext. Notices are fetched into MessageDao first, so About's notice list has the two
 * stored rows to show. The feedback test reads the gateway's feedback table while holding the
 * shared state's monitor.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.assertStarted;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.clickRow;
import static com.galriren.ry.pay.AccountDriver.logIn;
import static com.galriren.ry.pay.AccountDriver.newUser;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.rowText;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFinishing;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.activitys.AboutActivity;
import com.galriren.ry.pay.activitys.AccountTransferActivity;
import com.galriren.ry.pay.activitys.AgreementActivity;
import com.galriren.ry.pay.activitys.RecordDetailChoose;
import com.galriren.ry.pay.db.MessageDao;
import com.galriren.ry.pay.fragment.PersonInfoFragment;
import com.galriren.ry.pay.more.help.FeedBackActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import gateway.State;

/** Help and about from the menu: version, the stored notices, feedback, agreements; the personal tab and switching account. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void aboutShowsTheVersionAndTheNoticesTheSplashStored() throws Exception {
        loggedIn();
        // Fetches and stores the notices; storing finishes later, so the test polls until exactly
        // two rows are present.
        new NoticeFetcher(app()).fetchNotices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A new DAO is opened and closed on every poll, so no database handle stays open
                // between checks.
                MessageDao notices = new MessageDao(app());
                boolean stored = notices.getAllMessages().size() == 2;
                notices.close();
                return stored;
            }
        });
        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.tv6);
        AboutActivity about = openNext(AboutActivity.class);
        // The version is filled in later, so it is awaited rather than read at once.
        waitFor(textIs(about, R.id.version_code, "1.0"));
        // Opening About also sets getOperatorId to the same "1.0".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1.0".equals(((AppContext) app()).getOperatorId());
            }
        });
        click(about, R.id.version);
        VersionInfoActivity version = openNext(VersionInfoActivity.class);
        assertEquals("1.0", text(version, R.id.tv_version_info_no));
        assertEquals("修复已知问题。优化刷卡流程。", text(version, R.id.about_text));
        click(version, R.id.update);
        // The update button starts an intent whose data ends in the package path, and the test
        // checks only that suffix.
        assertTrue(startedNext().getData().toString().endsWith("/apk/pay.apk"));

        click(about, R.id.tongzhi);
        AboutMessageActivity notices = openNext(AboutMessageActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.lv_about_message);
        // Waits until both stored notices are listed before reading or clicking the first row.
        waitForRows(list, 2);
        assertEquals("费率调整公告", rowText(list, 0, R.id.tv_about_message_title));
        clickRow(list, 0);
        AboutMessageDetail notice = openNext(AboutMessageDetail.class);
        // The expected content keeps its two leading spaces, so the detail shows the text as
        // stored, indent included.
        assertEquals("  自下月起刷卡充值手续费调整为0.6%。", text(notice, R.id.tv_content));
        assertEquals("发布日期：2026年12月10日", text(notice, R.id.tv_time));
    }

    @Test
    public void feedbackNeedsTextAndIsKept() throws Exception {
        State.User user = loggedIn();
        AboutActivity about = open(AboutActivity.class);
        click(about, R.id.fankui);
        FeedBackActivity feedback = openNext(FeedBackActivity.class);
        // Submitting with no text is refused with a toast and nothing is sent.
        click(feedback, R.id.btn_feedback_submit);
        waitForToast("请输入反馈内容");
        type(feedback, R.id.et_feedback_content, "希望增加账单导出功能");
        click(feedback, R.id.btn_feedback_submit);
        waitForToast("感谢您的反馈");
        // After the thanks toast the screen finishes, and only then is the gateway's table read.
        waitUntilFinishing(feedback);
        // The gateway's state is shared with the thread serving requests, so the table is read
        // under its monitor; the last row is this submission.
        synchronized (state()) {
            Map<String, String> kept = state().table("feedback").get(state().table("feedback").size() - 1);
            assertEquals(user.phone, kept.get("USRMP"));
            assertEquals("希望增加账单导出功能", kept.get("CONTENT"));
        }
    }

    @Test
    public void thePersonalTabNeedsALoginAndSwitchingAccountLogsOut() throws Exception {
        // Created but not logged in, so the personal tab's first click must ask for a login.
        State.User user = newUser("abc123");
        MenuActivity menu = open(MenuActivity.class);
        ((RadioButton) menu.findViewById(R.id.rb2)).setChecked(true);
        PersonInfoFragment tab = personalTab(menu);
        tab.getView().findViewById(R.id.tv1).performClick();
        waitForToast("请先登录");
        assertStarted(LoginActivity.class);

        logIn(user.phone, "abc123");
        // The same tab view is reused after logging in, and tv1 now opens the record screen
        // instead of the login.
        tab.getView().findViewById(R.id.tv1).performClick();
        assertStarted(RecordDetailChoose.class);
        tab.getView().findViewById(R.id.tv7).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要切换账号吗？", shadowOf(confirm).getMessage().toString());
        accept(confirm);
        // Switching account leaves the phone null, unlike the More tab's log-out in
        // GestureLockTest, which leaves "".
        assertNull(((AppContext) app()).getUserMp());
        assertStarted(LoginActivity.class);
    }

    @Test
    public void theTransferScreenOpensItsAgreement() throws Exception {
        loggedIn();
        AccountTransferActivity transfer = open(AccountTransferActivity.class);
        click(transfer, R.id.ata_tv_agreement);
        AgreementActivity agreement = openNext(AgreementActivity.class);
        assertEquals("转账汇款服务协议", text(agreement, R.id.title));
        // The content must equal the string resource itself, so editing that resource keeps the
        // test passing.
        assertEquals(agreement.getString(R.string.account_transfer_agreement), text(agreement, R.id.aa_tv_content));
    }

    /**
     * The tab switch is committed later by the fragment manager, so this polls until the content
     * fragment is a PersonInfoFragment with its view created.
     */
    private static PersonInfoFragment personalTab(final MenuActivity menu) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Object tab = menu.getSupportFragmentManager().findFragmentById(R.id.content);
                return tab instanceof PersonInfoFragment && ((PersonInfoFragment) tab).getView() != null;
            }
        });
        return (PersonInfoFragment) menu.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
