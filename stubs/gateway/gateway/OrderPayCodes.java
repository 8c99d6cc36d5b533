/*
 * Part of the gateway replacement: top-up orders paid from the balance.
 * 800240 Alipay top-up order, 800231 games of a category ([games]), 800232 a game's face values
 * ([gamecards]), 800233 a game's areas ([gameareas]), 800234 game top-up order, 800221 pay an order.
 * An order is made unpaid (ORDSTATUS 00, PAGEFLAGS 2 consumption) and 800221 pays it with the pay password.
 */
package gateway;

import java.math.BigDecimal;
import java.util.Map;

class OrderPayCodes {

    static void register(Gateway gateway) {
        gateway.on("800240", OrderPayCodes::alipayOrder);
        gateway.on("800231", OrderPayCodes::games);
        gateway.on("800232", OrderPayCodes::faceValues);
        gateway.on("800233", OrderPayCodes::areas);
        gateway.on("800234", OrderPayCodes::gameOrder);
        gateway.on("800221", OrderPayCodes::pay);
    }

    static Reply alipayOrder(Request request) {
        String account = request.get("GAME_USERID");
        if (!account.matches("1\\d{10}|[^@\\s]+@[^@\\s]+\\.[A-Za-z]+")) {
            return Reply.fail(Gateway.REFUSED, "支付宝账号应为手机号或邮箱");
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "充值金额不正确");
        }
        return unpaidOrder(request, "支付宝充值 " + account, amount);
    }

    static Reply games(Request request) {
        Reply cards = Reply.ok();
        Reply list = cards.item("CARDINFO").item("RET_CARDINFOS");
        for (Map<String, String> game : request.data().rows("games")) {
            if (game.get("CATEGORY").equals(request.get("CARDID"))) {
                list.item("CARD").put("CARDID", game.get("CARDID")).put("CARDNAME", game.get("CARDNAME"));
            }
        }
        return cards;
    }

    static Reply faceValues(Request request) {
        Reply values = Reply.ok();
        Reply list = values.item("CARDINFO").item("RET_CARDINFOS");
        int found = 0;
        for (Map<String, String> card : request.data().rows("gamecards")) {
            if (card.get("GAMEID").equals(request.get("CARDID"))) {
                list.item("CARD").put("PERVALUE", card.get("PERVALUE")).put("CARDID", card.get("CARDID"));
                found++;
            }
        }
        return found > 0 ? values : Reply.fail(Gateway.REFUSED, "该游戏暂无可充值面额");
    }

    /** The areas of the game whose face value (card) GAMEID names. */
    static Reply areas(Request request) {
        Map<String, String> card = request.data().find("gamecards", "CARDID", request.get("GAMEID"));
        Reply areas = Reply.ok();
        Reply rows = areas.item("ROWDATA");
        for (Map<String, String> area : request.data().rows("gameareas")) {
            if (card != null && area.get("GAMEID").equals(card.get("GAMEID"))) {
                rows.item("ROW").put("AREA", area.get("AREA"));
            }
        }
        return areas;
    }

    static Reply gameOrder(Request request) {
        Map<String, String> card = request.data().find("gamecards", "CARDID", request.get("CARDID"));
        if (card == null) {
            return Reply.fail(Gateway.REFUSED, "请选择游戏和充值面额");
        }
        if (!request.has("GAME_USERID")) {
            return Reply.fail(Gateway.REFUSED, "请输入游戏账号");
        }
        BigDecimal count = new BigDecimal(request.has("CARDNUM") ? request.get("CARDNUM") : "1");
        BigDecimal amount = new BigDecimal(card.get("PERVALUE")).multiply(count);
        BigDecimal sent = Ledger.amount(request.get("TXAMT"));
        if (sent == null || sent.compareTo(amount) != 0) {
            return Reply.fail(Gateway.REFUSED, "充值金额与面额不符");
        }
        Map<String, String> game = request.data().find("games", "CARDID", card.get("GAMEID"));
        return unpaidOrder(request, game.get("CARDNAME") + " " + request.get("GAME_AREA") + " "
                + request.get("GAME_USERID"), amount);
    }

    private static Reply unpaidOrder(Request request, String name, BigDecimal amount) {
        Map<String, String> order = Ledger.order(request.state(), request.user(), "2", name, amount);
        order.put("ORDSTATUS", "00");
        order.put("ORDSTATUSNAME", "待支付");
        order.put("BIZTYPE", request.get("BIZTYPE"));
        return Reply.ok().put("PRDNAME", name).put("ORD_ID", order.get("PRDORDNO")).put("ORD_AMT", order.get("ORDAMT"))
                .put("ORD_TIME", order.get("ORDERDATE"));
    }

    /** Pays an unpaid order of the user from the available balance (PAYTYPE 00). */
    static Reply pay(Request request) throws Exception {
        State.User user = request.user();
        Map<String, String> order = Ledger.findOrder(request.state(), user, request.get("ORD_ID"));
        if (order == null) {
            return Reply.fail(Gateway.REFUSED, "订单不存在");
        }
        if (!"00".equals(order.get("ORDSTATUS"))) {
            return Reply.fail(Gateway.REFUSED, "订单已支付");
        }
        BigDecimal amount = Ledger.amount(request.get("AMOUNT"));
        if (amount == null || amount.compareTo(new BigDecimal(order.get("ORDAMT"))) != 0) {
            return Reply.fail(Gateway.REFUSED, "支付金额与订单金额不符");
        }
        Reply refused = AccountCodes.payFromBalance(request, amount, "可用余额不足");
        if (refused != null) {
            return refused;
        }
        order.put("ORDSTATUS", "01");
        order.put("ORDSTATUSNAME", "支付成功");
        return Reply.ok("支付成功，订单" + order.get("PRDORDNO") + "已付款" + order.get("ORDAMT") + "元");
    }
}
