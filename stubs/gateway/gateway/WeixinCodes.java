/*
 * Part of the gateway replacement: collecting by WeChat QR code. 800250 settlement types,
 * wechat_order_dopay creates a collection order (table "weixinOrders") with a QR code image of its pay
 * link, served under /img/; wechat_order_doquery asks for the payment. The payer's side is not
 * simulated: an order counts as paid once it is queried after it was created, and its payment then
 * credits the user's available balance once, with a recharge order (PAGEFLAGS 4).
 */
package gateway;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

class WeixinCodes {

    static final String CHANNEL = "WEIXIN";

    static void register(Gateway gateway) {
        gateway.on("800250", WeixinCodes::settleTypes);
        gateway.on("wechat_order_dopay", WeixinCodes::createOrder);
        gateway.on("wechat_order_doquery", WeixinCodes::queryOrder);
    }

    static Reply settleTypes(Request request) {
        return Reply.ok().items("TTYPES", request.data().rows("settletypes"));
    }

    static Reply createOrder(Request request) {
        State.User user = request.user();
        Map<String, String> type = request.data().find("settletypes", "TTYPE", request.get("TXNTYPE"));
        if (type == null) {
            return Reply.fail(Gateway.REFUSED, "请选择到账类型");
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null || amount.compareTo(BigDecimal.ONE) < 0) {
            return Reply.fail(Gateway.REFUSED, "收款金额至少1元");
        }
        Map<String, String> order = request.state().newRecord("weixinOrders", user);
        order.put("ORD_ID", request.state().nextId("W"));
        order.put("THIRD_ORDER_ID", request.state().nextId("WX"));
        order.put("MERCHANT_ID", "M" + user.phone);
        order.put("TXNTYPE", type.get("TTYPE"));
        order.put("TRAN_AMT", Ledger.money(amount));
        order.put("PAY_CHANNEL", CHANNEL);
        order.put("PAID", "0");
        String link = "weixin://wxpay/bizpayurl?pr=" + order.get("THIRD_ORDER_ID");
        String image = Base64.getUrlEncoder().withoutPadding().encodeToString(link.getBytes(StandardCharsets.UTF_8));
        return Reply.ok("下单成功").put("QR_CODE", request.gateway().baseUrl() + "img/qr-" + image + ".png")
                .put("TRAN_AMT", order.get("TRAN_AMT")).put("MERCHANT_ID", order.get("MERCHANT_ID"))
                .put("THIRD_ORDER_ID", order.get("THIRD_ORDER_ID")).put("ORD_ID", order.get("ORD_ID"))
                .put("PAY_CHANNEL", CHANNEL);
    }

    static Reply queryOrder(Request request) {
        State.User user = request.user();
        Map<String, String> order = request.state().record("weixinOrders", user, "ORD_ID", request.get("ORD_ID"));
        if (order == null || !order.get("THIRD_ORDER_ID").equals(request.get("THIRD_ORDER_ID"))
                || !order.get("TRAN_AMT").equals(request.get("TXAMT"))) {
            return Reply.fail(Gateway.REFUSED, "订单不存在");
        }
        if ("1".equals(order.get("PAID"))) {
            return Reply.ok("订单已支付");
        }
        order.put("PAID", "1");
        BigDecimal amount = new BigDecimal(order.get("TRAN_AMT"));
        Ledger.add(user, Ledger.AVAILABLE, amount);
        Map<String, String> recharge = Ledger.order(request.state(), user, "4", "微信收款", amount);
        recharge.put("LIST", "800017");
        recharge.put("BUSITYPE", "1");
        recharge.put("TXNTYPE", order.get("TXNTYPE"));
        recharge.put("TRANSORTNAME", "微信收款");
        recharge.put("ORD_ID", order.get("ORD_ID"));
        return Reply.ok("收款成功，" + order.get("TRAN_AMT") + "元已存入账户余额");
    }
}
