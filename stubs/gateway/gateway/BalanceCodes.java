/*
 * Part of the gateway replacement: the user's balances and bank cards, read by many screens.
 * 800013 balances, 800025 bank cards (the settlement card first).
 */
package gateway;

import java.util.List;
import java.util.Map;

class BalanceCodes {

    /** Fields of a card record that 800025 sends. */
    static final String[] CARD_FIELDS = {"BANKCARDNO", "BANKNAME", "BANKCODE", "ACCOUNT_NAME", "PROVINCE", "CITY",
        "PROVINCEID", "CITYID", "BRANCHNAME", "RESERVED_PHONE", "BAKOPENNUM", "CARD_STATUS", "CANO"};

    /** Cards a user may hold, the settlement card included. */
    static final int MAX_CARDS = 5;

    static void register(Gateway gateway) {
        gateway.on("800013", BalanceCodes::balances);
        gateway.on("800025", BalanceCodes::cards);
    }

    static Reply balances(Request request) {
        State.User user = request.user();
        return Reply.ok().put("CASH", Ledger.balance(user, "CASH")).put("FROZCASH", Ledger.balance(user, Ledger.FROZEN))
                .put("AVAILACASH", Ledger.balance(user, Ledger.AVAILABLE))
                .put("CLEARCASH", Ledger.balance(user, Ledger.CLEARING))
                .put("TIFLG", "0".equals(user.get("TIFLG")) ? "0" : "1");
    }

    static Reply cards(Request request) {
        List<Map<String, String>> cards = Cards.of(request.state(), request.user());
        Reply reply = Reply.ok().put("ADDFLG", cards.size() >= MAX_CARDS ? "1" : "0")
                .put("AUTHSTAT", cards.isEmpty() ? "未绑定银行卡" : "已绑定")
                .put("CARMSG", "最多可绑定" + MAX_CARDS + "张银行卡");
        for (Map<String, String> card : cards) {
            Reply item = reply.item("GRP").putPresent(card, CARD_FIELDS);
            if (!card.containsKey("CANO")) {
                String number = card.get("BANKCARDNO");
                item.put("CANO", number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4));
            }
        }
        return reply;
    }
}
