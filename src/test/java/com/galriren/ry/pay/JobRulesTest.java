/*
 * Checks gateway rules by calling transactions directly with field, value pairs, without going
 * through any screen. Each test starts from JobDriver's logged-in user, seeds balances or orders
 * under the state's monitor, then compares RSPMSG or RSPCOD. Balances are read back with
 * JobDriver.field to show that refused calls changed nothing.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.call;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.JobDriver.field;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static com.galriren.ry.pay.JobDriver.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gateway.Ledger;
import gateway.State;

/** The gateway's rules behind the jobs: what a wealth transfer, new material and a loan application are refused for; the record filters. */
@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {

    @Test
    public void wealthTransfersAreRefusedForAWrongPasswordOrMoreThanThereIs() throws Exception {
        State.User user = loggedIn();
        synchronized (state()) {
            // Seeds exactly 100.00 available, the figure the amounts below are measured against.
            Ledger.add(user, Ledger.AVAILABLE, new BigDecimal("100.00"));
        }
        // A wrong pay password is refused even for an amount that is covered.
        assertEquals("支付密码错误", call("800266", "USRMP", user.phone, "PAYPWD", "000000", "TXAMT", "10").get("RSPMSG"));
        // 100.01 is one cent more than the 100.00 available, so it is refused.
        assertEquals("可用余额不足", call("800266", "USRMP", user.phone, "PAYPWD", PAY_PASSWORD, "TXAMT", "100.01")
                .get("RSPMSG"));
        // The only successful call: 60 moves from available to USRBAL, leaving 100.00 - 60 = 40.00
        // and 60.00.
        assertEquals("000000", call("800266", "USRMP", user.phone, "PAYPWD", PAY_PASSWORD, "TXAMT", "60").get("RSPCOD"));
        // 800267 moves in the other direction and is refused for 60.01, one cent more than the
        // 60.00 just moved.
        assertEquals("转出金额超过融宜盈余额", call("800267", "USRMP", user.phone, "PAYPWD", PAY_PASSWORD, "TXAMT", "60.01")
                .get("RSPMSG"));
        // Only the 60 transfer changed the balances, so the refused calls moved nothing.
        assertEquals("40.00", field(user, "AVAILACASH"));
        assertEquals("60.00", field(user, "USRBAL"));
    }

    @Test
    public void materialMustBeWhatTheOrderWaitsForAndALoanNeedsEveryPictureOnce() throws Exception {
        State.User user = loggedIn();
        // Only this order gets QMSTATUS 2; the second keeps the ledger's defaults.
        String signed = order(user, "4", "账户充值", "10.00", "QMSTATUS", "2").get("PRDORDNO");
        String done = order(user, "4", "账户充值", "10.00").get("PRDORDNO");
        // The order waiting for material is refused when the signature is empty, even with the
        // other picture given.
        assertEquals("请重新上传持卡人签名", call("800666", "USRMP", user.phone, "PRDORDNO", signed, "SIGN_PIC", "",
                "PIC_STR", "iVBORw0K").get("RSPMSG"));
        // The order with default fields is refused whatever is sent, since it needs no material.
        assertEquals("该订单无需补充材料", call("800666", "USRMP", user.phone, "PRDORDNO", done, "SIGN_PIC", "iVBORw0K",
                "PIC_STR", "").get("RSPMSG"));

        String[] application = {"USRMP", user.phone, "CRED_ID", "L001", "REALNAME", "张三", "PHONE", user.phone,
            "PICID1", "P01", "PICURL1", "iVBORw0K", "PICID2", "P02", "PICURL2", ""};
        // One empty picture refuses the whole application, naming the missing photo.
        assertEquals("缺少照片：收入证明", call("800260", application).get("RSPMSG"));
        // Fills PICURL2's value, so every picture is now given once.
        application[application.length - 1] = "iVBORw0K";
        assertEquals("000000", call("800260", application).get("RSPCOD"));
        // Sending the same application a second time is refused, so one user cannot apply twice
        // for a product.
        assertEquals("您已申请过该产品", call("800260", application).get("RSPMSG"));
    }

    @Test
    public void swipeRecordsFilterBySettlementTypeAndReview() throws Exception {
        State.User user = loggedIn();
        order(user, "4", "账户充值", "1.00", "TXNTYPE", "01", "TAUDITSTATUSCODE", "00");
        order(user, "4", "账户充值", "2.00", "TXNTYPE", "02", "TAUDITSTATUSCODE", "01");
        order(user, "4", "活动充值", "3.00", "TXNTYPE", "06", "TAUDITSTATUSCODE", "01");
        // An empty TXNTYPE does not filter, so both orders with review status 01 match: the 2.00
        // and 3.00 ones.
        Map<String, Object> reviewed = call("800017", "USRMP", user.phone, "BUSITYPE", "1", "PAGENUM", "1",
                "TAUDITSTATUSCODE", "01", "TXNTYPE", "", "ORDSTATUS", "");
        assertEquals(2, ((List<?>) reviewed.get("GRP")).size());
        // Adding TXNTYPE 06 leaves only the 3.00 order, and a single match comes back as a map
        // rather than a list.
        Map<?, ?> activity = (Map<?, ?>) call("800017", "USRMP", user.phone, "BUSITYPE", "1", "PAGENUM", "1",
                "TAUDITSTATUSCODE", "01", "TXNTYPE", "06", "ORDSTATUS", "").get("GRP");
        assertEquals("3.00", activity.get("ORDAMT"));
        // No seeded order matches BUSITYPE 2, and then GRP is missing entirely rather than empty.
        assertFalse(call("800017", "USRMP", user.phone, "BUSITYPE", "2", "PAGENUM", "1").containsKey("GRP"));
    }
}
