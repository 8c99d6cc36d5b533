/*
 * Part of the gateway replacement: the bank and region catalogues and the user's own cards (records of
 * the table "cards", see Cards). 800244 banks, 800243 provinces and cities, 800023 change the settlement
 * card (pay password and photos), 800123 add a wallet card, 9100019 edit one, 9100018 delete one.
 */
package gateway;

import java.util.List;
import java.util.Map;

class CardCodes {

    static void register(Gateway gateway) {
        gateway.onPublic("800244", CardCodes::banks);
        gateway.onPublic("800243", CardCodes::regions);
        gateway.on("800023", CardCodes::changeSettlement);
        gateway.on("800123", CardCodes::addCard);
        gateway.on("9100019", CardCodes::editCard);
        gateway.on("9100018", CardCodes::deleteCard);
    }

    static Reply banks(Request request) {
        return Reply.ok().items("NODE", request.data().rows("banks"));
    }

    /** TYPE 1: the provinces; else the cities of PROVINCE_NO. */
    static Reply regions(Request request) {
        String parent = "1".equals(request.get("TYPE")) ? "" : request.get("PROVINCE_NO");
        if (!parent.isEmpty() && province(request, parent) == null) {
            return Reply.fail(Gateway.REFUSED, "省份不存在");
        }
        Reply reply = Reply.ok();
        for (Map<String, String> region : request.data().rows("regions")) {
            if (parent.equals(region.get("PROVINCE"))) {
                reply.item("NODE").put("ID", region.get("ID")).put("NAME", region.get("NAME"));
            }
        }
        return reply;
    }

    static Reply changeSettlement(Request request) throws Exception {
        State.User user = request.user();
        if (!"2".equals(user.get("USR_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "请先完成实名认证");
        }
        Reply refusal = AccountCodes.checkPayPassword(request);
        if (refusal != null) {
            return refusal;
        }
        String certPhoto = VerifyCodes.photo(request.get("CERT_PHOTO"));
        String bankPhoto = VerifyCodes.photo(request.get("BANK_PHOTO"));
        if (certPhoto.isEmpty() || bankPhoto.isEmpty()) {
            return Reply.fail(Gateway.REFUSED, "请上传清晰的身份证和银行卡照片");
        }
        String holder = request.has("ACCOUNT_NAME") ? request.get("ACCOUNT_NAME") : user.get("USERNAME");
        String problem = problem(request, user, request.get("BANKCARDNO"), request.get("BANKCODE"),
                request.get("PROVINCE"), request.get("CITY"), request.get("BRANCHNAME"), holder, true);
        if (problem != null) {
            return Reply.fail(Gateway.REFUSED, problem);
        }
        Map<String, String> card = settle(request, user, request.get("BANKCARDNO"), request.get("BANKCODE"),
                request.get("PROVINCE"), request.get("CITY"), request.get("BRANCHNAME"), request.get("RESERVED_PHONE"));
        user.fields.put("BANK_FLAG", "1");
        Map<String, String> change = request.state().newRecord("cardChanges", user);
        change.put("BANKCARDNO", card.get("BANKCARDNO"));
        change.put("CERT_PHOTO", certPhoto);
        change.put("BANK_PHOTO", bankPhoto);
        change.put("TXNDAT", request.get("TXNDAT"));
        return Reply.ok("结算卡更换成功");
    }

    static Reply addCard(Request request) {
        State.User user = request.user();
        if (!"2".equals(user.get("USR_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "请先完成实名认证");
        }
        List<Map<String, String>> cards = Cards.of(request.state(), user);
        if (cards.size() >= BalanceCodes.MAX_CARDS) {
            return Reply.fail(Gateway.REFUSED, "最多可绑定" + BalanceCodes.MAX_CARDS + "张银行卡");
        }
        String cardNo = request.get("BANKCARDNO");
        if (Cards.find(cards, "BANKCARDNO", cardNo) != null) {
            return Reply.fail(Gateway.REFUSED, "该银行卡已绑定");
        }
        String problem = problem(request, user, cardNo, request.get("BANKCODE"), request.get("PROVINCE"),
                request.get("CITY"), request.get("BRANCHNAME"), request.get("ACCOUNT_NAME"), false);
        if (problem != null) {
            return Reply.fail(Gateway.REFUSED, problem);
        }
        Map<String, String> card = request.state().newRecord("cards", user);
        card.put("SETTLE", "0");
        card.put("BAKOPENNUM", request.state().nextId("B"));
        card.put("CARD_STATUS", "1");
        fill(request, user, card, cardNo, request.get("BANKCODE"), request.get("PROVINCE"), request.get("CITY"),
                request.get("BRANCHNAME"), "");
        return Reply.ok("银行卡添加成功");
    }

    static Reply editCard(Request request) {
        State.User user = request.user();
        List<Map<String, String>> cards = Cards.of(request.state(), user);
        Map<String, String> card = Cards.find(cards, "BAKOPENNUM", request.get("BAKOPENNUM"));
        if (card == null) {
            return Reply.fail(Gateway.REFUSED, "银行卡不存在");
        }
        if ("1".equals(card.get("SETTLE"))) {
            return Reply.fail(Gateway.REFUSED, "结算卡请通过更换结算卡修改");
        }
        String cardNo = request.get("BANKCARDNO");
        Map<String, String> same = Cards.find(cards, "BANKCARDNO", cardNo);
        if (same != null && same != card) {
            return Reply.fail(Gateway.REFUSED, "该银行卡已绑定");
        }
        String problem = problem(request, user, cardNo, request.get("BANKCODE"), request.get("PROVINCE"),
                request.get("CITY"), request.get("BRANCHNAME"), request.get("HOLDERNAME"), false);
        if (problem != null) {
            return Reply.fail(Gateway.REFUSED, problem);
        }
        fill(request, user, card, cardNo, request.get("BANKCODE"), request.get("PROVINCE"), request.get("CITY"),
                request.get("BRANCHNAME"), card.get("RESERVED_PHONE"));
        return Reply.ok("修改成功");
    }

    static Reply deleteCard(Request request) {
        Map<String, String> card = Cards.find(Cards.of(request.state(), request.user()), "BAKOPENNUM",
                request.get("BAKOPENNUM"));
        if (card == null) {
            return Reply.fail(Gateway.REFUSED, "银行卡不存在");
        }
        if ("1".equals(card.get("SETTLE"))) {
            return Reply.fail(Gateway.REFUSED, "结算卡不能删除");
        }
        request.state().table("cards").remove(card);
        return Reply.ok("银行卡已删除");
    }

    /**
     * What is wrong with a card the user names as their own; null when nothing is. A settlement card
     * must be one the test bank knows; a card the bank knows must be held by the user at that bank.
     */
    static String problem(Request request, State.User user, String cardNo, String bankCode, String provinceId,
            String cityId, String branch, String holder, boolean settlement) {
        if (!cardNo.matches("\\d{12,25}")) {
            return "银行卡号格式不正确";
        }
        if (request.data().find("banks", "BANKCODE", bankCode) == null) {
            return "请选择开户银行";
        }
        Map<String, String> city = region(request, cityId);
        if (province(request, provinceId) == null || city == null || !provinceId.equals(city.get("PROVINCE"))) {
            return "请选择开户省份和城市";
        }
        if (branch.isEmpty() || branch.length() > 20) {
            return "请填写开户支行";
        }
        if (!holder.equals(user.get("USERNAME"))) {
            return "持卡人须为本人";
        }
        Map<String, String> bankCard = Cards.bankCard(request, cardNo);
        if (bankCard == null) {
            return settlement ? "发卡行查无此卡" : null;
        }
        if (!bankCard.get("HOLDER").equals(holder)) {
            return "银行卡与持卡人不符";
        }
        return bankCard.get("BANKCODE").equals(bankCode) ? null : "银行卡与开户银行不符";
    }

    /** Makes the card the user's settlement card (replacing the one before) and returns its record. */
    static Map<String, String> settle(Request request, State.User user, String cardNo, String bankCode,
            String provinceId, String cityId, String branch, String phone) {
        Map<String, String> wallet = Cards.find(Cards.of(request.state(), user), "BANKCARDNO", cardNo);
        if (wallet != null && !"1".equals(wallet.get("SETTLE"))) {
            request.state().table("cards").remove(wallet);
        }
        Map<String, String> card = Cards.settlement(request.state(), user);
        if (card == null) {
            card = request.state().newRecord("cards", user);
            card.put("SETTLE", "1");
            card.put("BAKOPENNUM", request.state().nextId("B"));
            card.put("CARD_STATUS", "1");
        }
        fill(request, user, card, cardNo, bankCode, provinceId, cityId, branch, phone);
        return card;
    }

    /**
     * Writes a card's reply fields; names come from the catalogues ("" for an unknown code), the phone from
     * the bank when not given.
     */
    private static void fill(Request request, State.User user, Map<String, String> card, String cardNo,
            String bankCode, String provinceId, String cityId, String branch, String phone) {
        Map<String, String> bankCard = Cards.bankCard(request, cardNo);
        card.put("BANKCARDNO", cardNo);
        card.put("BANKCODE", bankCode);
        card.put("BANKNAME", name(request.data().find("banks", "BANKCODE", bankCode), "BANKNAME"));
        card.put("ACCOUNT_NAME", user.get("USERNAME"));
        card.put("PROVINCEID", provinceId);
        card.put("PROVINCE", name(region(request, provinceId), "NAME"));
        card.put("CITYID", cityId);
        card.put("CITY", name(region(request, cityId), "NAME"));
        card.put("BRANCHNAME", branch);
        if ((phone == null || phone.isEmpty()) && bankCard != null) {
            phone = bankCard.get("PHONE");
        }
        card.put("RESERVED_PHONE", phone == null ? "" : phone);
    }

    private static String name(Map<String, String> row, String field) {
        return row == null ? "" : row.get(field);
    }

    private static Map<String, String> province(Request request, String id) {
        Map<String, String> region = region(request, id);
        return region != null && region.get("PROVINCE").isEmpty() ? region : null;
    }

    private static Map<String, String> region(Request request, String id) {
        return id.isEmpty() ? null : request.data().find("regions", "ID", id);
    }
}
