/*
 * Part of the gateway replacement: card readers. 800806 reader models (catalogue [readers]),
 * 822226 the key download of a QPOS reader (08, L08, X08), 800226 binding a reader to the user.
 * Keys of a reader are kept in the table "terminalKeys" (TERMID, USRMP, TRATYP and the clear
 * PINKEY, TRACKKEY, MACKEY); a bound reader is the user's fields TER_ACTION (serial), TERMTYPE and
 * TERMNAME, which 800003 sends.
 */
package gateway;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;

class ReaderCodes {

    /** The reader types that load keys from 822226 before they are bound. */
    static final List<String> KEYED_TYPES = Arrays.asList("08", "L08", "X08");

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Gateway gateway) {
        gateway.on("800806", ReaderCodes::models);
        gateway.on("822226", ReaderCodes::downloadKeys);
        gateway.on("800226", ReaderCodes::bind);
    }

    static Reply models(Request request) {
        return Reply.ok().items("GRP", request.data().rows("readers"));
    }

    /**
     * A new master key (sent in clear, as the reader takes it) and PIN, track and MAC keys under it,
     * each with its check value; the clear keys are kept for the reader's later payments.
     */
    static Reply downloadKeys(Request request) throws Exception {
        String terminal = request.get("TERMID");
        if (terminal.isEmpty() || !KEYED_TYPES.contains(request.get("TRATYP"))) {
            return Reply.fail(Gateway.REFUSED, "该刷卡器无需下载密钥");
        }
        String master = newKey();
        Map<String, String> keys = new LinkedHashMap<String, String>();
        keys.put("TERMID", terminal);
        keys.put("USRMP", request.user().phone);
        keys.put("TRATYP", request.get("TRATYP"));
        keys.put("PINKEY", newKey());
        keys.put("TRACKKEY", newKey());
        keys.put("MACKEY", newKey());
        request.state().table("terminalKeys").remove(keysOf(request.state(), terminal));
        request.state().table("terminalKeys").add(keys);
        return Reply.ok().put("TRANSKEYNEWCT", master).put("TRANSKEYCKVALUE", checkValue(master))
                .put("ZMKDEKEYECT", wrap(master, keys.get("TRACKKEY"))).put("ZMKDEKEYCKVALUE", checkValue(keys.get("TRACKKEY")))
                .put("PINKEYCT", wrap(master, keys.get("PINKEY"))).put("PINKEYCKVALUE", checkValue(keys.get("PINKEY")))
                .put("MACKEYCT", wrap(master, keys.get("MACKEY"))).put("MACKEYCKVALUE", checkValue(keys.get("MACKEY")));
    }

    /** Binds the reader (TRMMODNO, of type TERMTYPE) to the user; a keyed type needs its keys first. */
    static Reply bind(Request request) {
        String serial = request.get("TRMMODNO").trim().toUpperCase();
        Map<String, String> model = request.data().find("readers", "ENM_DAT_OPT", request.get("TERMTYPE"));
        if (serial.isEmpty() || model == null) {
            return Reply.fail(Gateway.REFUSED, "刷卡器序列号或型号无效");
        }
        if (KEYED_TYPES.contains(model.get("ENM_DAT_OPT")) && keysOf(request.state(), serial) == null) {
            return Reply.fail(Gateway.REFUSED, "请先下载刷卡器密钥");
        }
        State.User user = request.user();
        user.fields.put("TER_ACTION", serial);
        user.fields.put("TERMTYPE", model.get("ENM_DAT_OPT"));
        user.fields.put("TERMNAME", model.get("ENM_RMK"));
        return Reply.ok("刷卡器绑定成功");
    }

    /** The keys issued to the reader with this serial; null if none. */
    static Map<String, String> keysOf(State state, String terminal) {
        for (Map<String, String> keys : state.table("terminalKeys")) {
            if (keys.get("TERMID").equalsIgnoreCase(terminal)) {
                return keys;
            }
        }
        return null;
    }

    /** A new double-length DES key in hex. */
    static String newKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return AccountCodes.hex(key);
    }

    /** The first four bytes of eight zero bytes encrypted under the key, in hex. */
    static String checkValue(String key) throws Exception {
        return AccountCodes.hex(AccountCodes.tripleDes(Cipher.ENCRYPT_MODE, key, new byte[8])).substring(0, 8);
    }

    private static String wrap(String master, String key) throws Exception {
        return AccountCodes.hex(AccountCodes.tripleDes(Cipher.ENCRYPT_MODE, master, Request.hex(key)));
    }
}
