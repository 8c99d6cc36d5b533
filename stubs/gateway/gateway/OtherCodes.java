/*
 * Part of the gateway replacement: codes of the screens no code starts.
 * 800016 pay another user by phone number from the balance, 800012 log out.
 */
package gateway;

import java.math.BigDecimal;
import java.util.Map;

class OtherCodes {

    static void register(Gateway gateway) {
        gateway.on("800016", OtherCodes::payByPhone);
        gateway.onPublic("800012", OtherCodes::logout);
    }

    static Reply payByPhone(Request request) throws Exception {
        State.User payer = request.user();
        State.User payee = request.state().userWithPhone(request.get("TGETACCNO"));
        if (payee == null) {
            return Reply.fail(Gateway.REFUSED, "收款用户不存在");
        }
        if (payee == payer) {
            return Reply.fail(Gateway.REFUSED, "不能向自己付款");
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "付款金额不正确");
        }
        Reply refused = AccountCodes.payFromBalance(request, amount, "账户可用余额不足");
        if (refused != null) {
            return refused;
        }
        Ledger.add(payee, Ledger.AVAILABLE, amount);
        String reason = request.get("FIELD");
        Map<String, String> order = Ledger.order(request.state(), payer, "2", "手机号付款", amount);
        order.put("TGETACCNO", payee.phone);
        order.put("FIELD", reason);
        Ledger.order(request.state(), payee, "2", "手机号收款", amount).put("PAYACCNO", payer.phone);
        return Reply.ok("付款成功，" + Ledger.money(amount) + "元已转入" + payee.phone).put("PAYORDNO", order.get("PRDORDNO"))
                .put("FLOR_TIME", order.get("ORDERDATE")).put("TXAMT", order.get("ORDAMT"))
                .put("GETCUSTNO", payee.phone).put("FILED", reason);
    }

    static Reply logout(Request request) {
        State.User user = request.user();
        if (user == null) {
            return Reply.fail(Gateway.REFUSED, "用户不存在");
        }
        request.state().logout(user);
        return Reply.ok("已退出登录");
    }
}
