/*
 * Part of the gateway replacement: the older card screens' codes.
 * 800242 provinces (TYPE 1) or the cities of PROVINCE_NO (TYPE 2) from [regions], 800024 unbind a card.
 */
package gateway;

import java.util.Map;

class OldCardCodes {

    static void register(Gateway gateway) {
        gateway.on("800242", OldCardCodes::regions);
        gateway.on("800024", OldCardCodes::unbind);
    }

    static Reply regions(Request request) {
        String parent = "1".equals(request.get("TYPE")) ? "" : request.get("PROVINCE_NO");
        Reply reply = Reply.ok();
        int found = 0;
        for (Map<String, String> region : request.data().rows("regions")) {
            if (parent.equals(region.get("PROVINCE"))) {
                reply.item("NODE").put("ID", region.get("ID")).put("NAME", region.get("NAME"));
                found++;
            }
        }
        return found > 0 ? reply : Reply.fail(Gateway.REFUSED, "未找到该省份的城市");
    }

    /** Removes one of the user's cards; the settlement card is changed (800023), never unbound. */
    static Reply unbind(Request request) {
        Map<String, String> card = Cards.find(Cards.of(request.state(), request.user()), "BANKCARDNO",
                request.get("BANKCARDNO"));
        if (card == null) {
            return Reply.fail(Gateway.REFUSED, "未找到该银行卡");
        }
        if ("1".equals(card.get("SETTLE"))) {
            return Reply.fail(Gateway.REFUSED, "结算卡不能解绑，请更换结算卡");
        }
        request.state().table("cards").remove(card);
        return Reply.ok("银行卡解绑成功");
    }
}
