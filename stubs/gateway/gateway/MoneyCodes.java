/*
 * Part of the gateway replacement: the account tab's money. 900156 wealth product names, 900158 wealth
 * yield, 800807 explanations, 800015 withdrawal to a bank card, 800800 wallet payee by phone,
 * 9100008 wallet transfer, 9100009 wallet-transfer records.
 */
package gateway;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

class MoneyCodes {

    static void register(Gateway gateway) {
        gateway.onPublic("900156", MoneyCodes::fundNames);
        gateway.on("900158", MoneyCodes::fundYield);
        gateway.onPublic("800807", MoneyCodes::explanation);
        gateway.on("800015", MoneyCodes::withdraw);
        gateway.on("800800", MoneyCodes::payee);
        gateway.on("9100008", MoneyCodes::transfer);
        gateway.on("9100009", MoneyCodes::transferRecords);
    }

    static Reply fundNames(Request request) {
        Map<String, String> wealth = request.data().row("wealth");
        Reply reply = Reply.ok();
        for (String name : new String[] {"FN00001", "FN00002", "FN00003", "FN00004"}) {
            reply.put(name, wealth.get(name));
        }
        return reply;
    }

    /** The yield from the catalogue; the user's wealth balance and the income WealthCodes works out. */
    static Reply fundYield(Request request) {
        State.User user = request.user();
        List<String[]> days = WealthCodes.income(request.state(), request.data(), user);
        BigDecimal total = BigDecimal.ZERO;
        for (String[] day : days) {
            total = total.add(new BigDecimal(day[2]));
        }
        String yesterday = days.isEmpty() ? "0.00" : days.get(0)[2];
        return Reply.ok().put("DFEERAT", WealthCodes.dailyRatePer10000(request.data()).toPlainString())
                .put("ANNUALIYEAR", request.data().row("wealth").get("ANNUALIYEAR"))
                .put("USRBAL", Ledger.money(Ledger.balance(user, "USRBAL")))
                .put("INTEREST", Ledger.money(total)).put("YESTERPROFIT", yesterday);
    }

    static Reply explanation(Request request) {
        Map<String, String> row = request.data().find("explanations", "APPFUNID", request.get("APPFUNID"));
        if (row == null) {
            return Reply.fail(Gateway.REFUSED, "暂无说明");
        }
        return Reply.ok().put("APPFUNDES", row.get("APPFUNDES"));
    }

    /** Available balance to one of the user's cards (a test bank card's balance grows by it). */
    static Reply withdraw(Request request) throws Exception {
        State.User user = request.user();
        Reply refused = AccountCodes.checkPayPassword(request);
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null || amount.compareTo(BigDecimal.ONE) < 0) {
            return Reply.fail(Gateway.REFUSED, "提现金额至少1元");
        }
        Map<String, String> card = Cards.find(Cards.of(request.state(), user), "BANKCARDNO", request.get("BANKPAYACNO"));
        if (card == null) {
            return Reply.fail(Gateway.REFUSED, "请选择您绑定的银行卡");
        }
        if (!Ledger.take(user, amount)) {
            return Reply.fail(Gateway.REFUSED, "可用余额不足");
        }
        if (Cards.bankCard(request, card.get("BANKCARDNO")) != null) {
            Cards.addBankBalance(request, card.get("BANKCARDNO"), amount);
        }
        Map<String, String> order = Ledger.order(request.state(), user, "3", "提现", amount);
        order.put("LIST", "800017");
        order.put("BUSITYPE", "2");
        order.put("TXNTYPE", "02");
        order.put("ORDSTATUS", "02");
        order.put("ORDSTATUSNAME", "付款成功");
        order.put("LIQSTATUS", "02");
        order.put("LIQSTATUENAME", "付款成功");
        order.put("TRANSORTNAME", "提现");
        order.put("CASHAMT", Ledger.money(amount));
        order.put("BANKNAME", card.get("BANKNAME"));
        order.put("BANKNO", card.get("BANKCARDNO"));
        order.put("BANKPAYACNO", card.get("BANKCARDNO"));
        order.put("FAILSMR", "");
        return Reply.ok("提现成功，" + Ledger.money(amount) + "元已转入尾号" + tail(card.get("BANKCARDNO")) + "的银行卡");
    }

    static Reply payee(Request request) {
        State.User payee = request.state().userWithPhone(request.get("USRMPT"));
        if (payee == null) {
            return Reply.fail(Gateway.REFUSED, "该手机号未注册");
        }
        if (payee.phone.equals(request.user().phone)) {
            return Reply.fail(Gateway.REFUSED, "不能向自己转账");
        }
        Reply reply = Reply.ok();
        reply.item("GRP").put("USERNAMET", payee.get("USERNAME"));
        return reply;
    }

    /** Available balance from the user to the payee; each keeps a record (9100009). */
    static Reply transfer(Request request) throws Exception {
        State.User user = request.user();
        State.User payee = request.state().userWithPhone(request.get("USRMPT"));
        if (payee == null || payee == user) {
            return Reply.fail(Gateway.REFUSED, "收款手机号不正确");
        }
        Reply refused = AccountCodes.checkPayPassword(request);
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null || amount.compareTo(BigDecimal.ONE) < 0) {
            return Reply.fail(Gateway.REFUSED, "转账金额至少1元");
        }
        if (!Ledger.take(user, amount)) {
            return Reply.fail(Gateway.REFUSED, "可用余额不足");
        }
        Ledger.add(payee, Ledger.AVAILABLE, amount);
        transferRecord(request, user, amount, "转出", payee.phone);
        transferRecord(request, payee, amount, "转入", user.phone);
        return Reply.ok("转账成功，" + Ledger.money(amount) + "元已转给" + payee.phone);
    }

    private static void transferRecord(Request request, State.User user, BigDecimal amount, String way, String other) {
        Map<String, String> order = Ledger.order(request.state(), user, "", "手机号转账", amount);
        order.put("LIST", "9100009");
        order.put("CHTYPE", way + other);
        order.put("CASSTATUS", "00");
    }

    static Reply transferRecords(Request request) {
        return Ledger.page(request, Ledger.orders(request.state(), request.user(), "LIST", "9100009"), "GRP",
                "TXAMT=ORDAMT", "ACTDAT=ORDERDATE", "CASORDNO=PRDORDNO", "CHTYPE", "ORDSTATUS=CASSTATUS");
    }

    private static String tail(String cardNo) {
        return cardNo.substring(Math.max(0, cardNo.length() - 4));
    }
}
