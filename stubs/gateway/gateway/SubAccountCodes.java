/*
 * Part of the gateway replacement: the moves between a user's own accounts (swipe/frozen FROZCASH,
 * available AVAILACASH, clearing CLEARCASH) and the withdrawal fee.
 * 511000 may the swipe account move?, 511001 swipe account -> available (a transfer order that takes in
 * the user's recharges not yet transferred), 800999 available -> clearing, 800998 clearing -> available,
 * 800248 T+0 fee rates, 800039 withdrawal fee quote, 511007 transfer orders, 511008 the recharges of one.
 */
package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class SubAccountCodes {

    static void register(Gateway gateway) {
        gateway.on("511000", SubAccountCodes::frozenCheck);
        gateway.on("511001", SubAccountCodes::frozenToAvailable);
        gateway.on("800999", request -> move(request, Ledger.AVAILABLE, Ledger.CLEARING, "AVAILABAL"));
        gateway.on("800998", request -> move(request, Ledger.CLEARING, Ledger.AVAILABLE, "CLEARBAL"));
        gateway.on("800248", SubAccountCodes::rates);
        gateway.on("800039", SubAccountCodes::withdrawFee);
        gateway.on("511007", SubAccountCodes::transferOrders);
        gateway.on("511008", SubAccountCodes::transferredRecharges);
    }

    static Reply frozenCheck(Request request) {
        State.User user = request.user();
        if (Ledger.balance(user, Ledger.FROZEN).signum() <= 0) {
            return Reply.fail(Gateway.REFUSED, "刷卡账户余额为0，无可转金额");
        }
        if (user.payPwd == null) {
            return Reply.fail(Gateway.REFUSED, "请先设置支付密码");
        }
        return Reply.ok();
    }

    /** Moves the whole swipe balance to the available one as a transfer order (table "transferOrders"). */
    static Reply frozenToAvailable(Request request) throws Exception {
        Reply refused = AccountCodes.checkPayPassword(request);
        if (refused != null) {
            return refused;
        }
        State.User user = request.user();
        BigDecimal amount = Ledger.balance(user, Ledger.FROZEN);
        if (amount.signum() <= 0) {
            return Reply.fail(Gateway.REFUSED, "刷卡账户余额为0，无可转金额");
        }
        Ledger.add(user, Ledger.FROZEN, amount.negate());
        Ledger.add(user, Ledger.AVAILABLE, amount);
        Map<String, String> transfer = request.state().newRecord("transferOrders", user);
        transfer.put("TRSORDNO", request.state().nextId("T"));
        transfer.put("ORDTIME", Ledger.now("yyyy-MM-dd HH:mm:ss"));
        transfer.put("ORDBALANCE", Ledger.money(amount));
        transfer.put("ORDSTATUS", "01");
        transfer.put("ORDSTATUSNAME", "转额成功");
        transfer.put("FAILSMR", "");
        for (Map<String, String> order : Ledger.orders(request.state(), user, "PAGEFLAGS", "4")) {
            if (!order.containsKey("TRSORDNO")) {
                BigDecimal fee = order.containsKey("FEE") ? new BigDecimal(order.get("FEE")) : BigDecimal.ZERO;
                order.put("TRSORDNO", transfer.get("TRSORDNO"));
                order.put("NETRECAMT", Ledger.money(new BigDecimal(order.get("ORDAMT")).subtract(fee)));
                RechargeCodes.settle(order, true);
            }
        }
        return Reply.ok("刷卡账户" + Ledger.money(amount) + "元已转入可用余额");
    }

    /** Moves the amount in field amountField from one account of the user to another (pay password). */
    static Reply move(Request request, String from, String to, String amountField) throws Exception {
        Reply refused = AccountCodes.checkPayPassword(request);
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get(amountField));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "转换金额不正确");
        }
        State.User user = request.user();
        if (Ledger.balance(user, from).compareTo(amount) < 0) {
            return Reply.fail(Gateway.REFUSED, "账户余额不足");
        }
        Ledger.add(user, from, amount.negate());
        Ledger.add(user, to, amount);
        return Reply.ok("转换成功，" + Ledger.money(amount) + "元已到账");
    }

    static Reply rates(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> rate : request.data().rows("t0rates")) {
            reply.item("NODE").put("LOANDAT", rate.get("LOANDAT") + "天").put("LOANFEERAT", rate.get("LOANFEERAT"));
        }
        return reply;
    }

    /**
     * The fee of withdrawing txAmt today: LOANFEE advances the money for the days until the next working
     * day at that row's rate of [t0rates], at least MINFEE; TFEE is the bank transfer fee ([withdrawfee]).
     */
    static Reply withdrawFee(Request request) {
        BigDecimal amount = Ledger.amount(request.get("txAmt"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "请输入正确的提现金额");
        }
        if (Ledger.balance(request.user(), Ledger.AVAILABLE).compareTo(amount) < 0) {
            return Reply.fail(Gateway.REFUSED, "可用余额不足");
        }
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int days = weekday == Calendar.FRIDAY ? 3 : weekday == Calendar.SATURDAY ? 2 : 1;
        Map<String, String> rate = request.data().find("t0rates", "LOANDAT", String.valueOf(days));
        Map<String, String> fees = request.data().row("withdrawfee");
        BigDecimal percent = new BigDecimal(rate.get("LOANFEERAT").replace("%", ""));
        BigDecimal fee = amount.multiply(percent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                .max(new BigDecimal(fees.get("MINFEE")));
        return Reply.ok().put("LOANFEE", Ledger.money(fee)).put("TFEE", fees.get("TFEE"));
    }

    static Reply transferOrders(Request request) {
        return Ledger.page(request, request.state().records("transferOrders", request.user()), "GRP", "TRSORDNO", "ORDTIME", "ORDBALANCE", "ORDSTATUSNAME", "ORDSTATUS",
                "FAILSMR");
    }

    static Reply transferredRecharges(Request request) {
        List<Map<String, String>> rows = Ledger.orders(request.state(), request.user(), "TRSORDNO",
                request.get("TRSORDNO"));
        return Ledger.page(request, rows, "GRP", "PRDORDNO", "ACTDAT=ORDERDATE", "TXAMT=ORDAMT", "NETRECAMT",
                "ORDSTATUSNAME", "TAUDITSTATUSNAME");
    }
}
