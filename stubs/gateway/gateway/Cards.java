/*
 * Part of the gateway replacement: bank cards. The users' own cards are records of the table "cards"
 * (USRMP, BANKCARDNO, BANKNAME, BANKCODE, ACCOUNT_NAME, SETTLE "1" for the settlement card, ...); the
 * test bank's cards (number, holder, PIN, phone, balance) come from the catalogue section [testcards],
 * and their balances move in the table "bankBalances".
 */
package gateway;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cards {

    /** The user's cards, the settlement card first. */
    public static List<Map<String, String>> of(State state, State.User user) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> card : state.table("cards")) {
            if (user.phone.equals(card.get("USRMP"))) {
                if ("1".equals(card.get("SETTLE"))) {
                    found.add(0, card);
                } else {
                    found.add(card);
                }
            }
        }
        return found;
    }

    /** The user's settlement card; null if none. */
    public static Map<String, String> settlement(State state, State.User user) {
        for (Map<String, String> card : of(state, user)) {
            if ("1".equals(card.get("SETTLE"))) {
                return card;
            }
        }
        return null;
    }

    /** The first of the cards whose field has this value; null if none. */
    public static Map<String, String> find(List<Map<String, String>> cards, String field, String value) {
        for (Map<String, String> card : cards) {
            if (value.equals(card.get(field))) {
                return card;
            }
        }
        return null;
    }

    /** The test bank's card with this number; null if the bank has none. */
    public static Map<String, String> bankCard(Request request, String cardNo) {
        return request.data().find("testcards", "CARDNO", cardNo);
    }

    /** The card number of track data as the reader stand-ins hand it (the digits before '=' or 'D'). */
    public static String cardNoOfTrack(String track) {
        StringBuilder digits = new StringBuilder();
        for (char c : track.toCharArray()) {
            if (c == '=' || c == 'D' || c == 'd') {
                break;
            }
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /** The balance of a test bank card. */
    public static BigDecimal bankBalance(Request request, String cardNo) {
        return bankBalance(request.gateway(), cardNo);
    }

    public static BigDecimal bankBalance(Gateway gateway, String cardNo) {
        for (Map<String, String> row : gateway.state().table("bankBalances")) {
            if (cardNo.equals(row.get("CARDNO"))) {
                return new BigDecimal(row.get("BALANCE"));
            }
        }
        return new BigDecimal(gateway.data().find("testcards", "CARDNO", cardNo).get("BALANCE"));
    }

    /** Moves money on a test bank card (negative: charges it). */
    public static void addBankBalance(Request request, String cardNo, BigDecimal delta) {
        String balance = Ledger.money(bankBalance(request, cardNo).add(delta));
        for (Map<String, String> row : request.state().table("bankBalances")) {
            if (cardNo.equals(row.get("CARDNO"))) {
                row.put("BALANCE", balance);
                return;
            }
        }
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("CARDNO", cardNo);
        row.put("BALANCE", balance);
        request.state().table("bankBalances").add(row);
    }
}
