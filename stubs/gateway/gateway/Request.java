/*
 * Part of the gateway replacement: one decoded request (the fields the app sent) with the
 * decryption of its password fields.
 */
package gateway;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Request {

    private static final String[] PASSWORDS = {"USRPWD", "PAYPWD", "NUSRPWD"};

    private final String code;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final Gateway gateway;

    Request(String code, String query, Gateway gateway) {
        this.code = code;
        this.gateway = gateway;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    public String code() {
        return code;
    }

    public Gateway gateway() {
        return gateway;
    }

    public State state() {
        return gateway.state();
    }

    public Data data() {
        return gateway.data();
    }

    /** The field's value; "" when absent or sent as the text null. */
    public String get(String name) {
        String value = fields.get(name);
        return value == null || "null".equals(value) ? "" : value;
    }

    public boolean has(String name) {
        return !get(name).isEmpty();
    }

    /** The user this request is made for (USRMP: a phone, or the real name in two card calls). */
    public State.User user() {
        return state().user(get("USRMP"));
    }

    /**
     * The plain text of a password field: hex, DES with the ASCII digits of its G_RANDOM* key, then the
     * resulting lower-case hex, DES with the fixed key "{PONY}".
     */
    public String password(String field) throws Exception {
        String value = get(field);
        if (value.isEmpty()) {
            return "";
        }
        boolean both = fields.containsKey("USRPWD") && (fields.containsKey("PAYPWD") || fields.containsKey("NUSRPWD"));
        String keyName = !both ? "G_RANDOM" : "USRPWD".equals(field) ? "G_RANDOM1" : "G_RANDOM2";
        String inner = new String(des(hex(value), get(keyName).getBytes(StandardCharsets.US_ASCII)),
                StandardCharsets.US_ASCII);
        byte[] fixed = new byte[8];
        byte[] pony = "{PONY}".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(pony, 0, fixed, 0, pony.length);
        return new String(des(hex(inner), fixed), StandardCharsets.UTF_8);
    }

    private static byte[] des(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(data);
    }

    static byte[] hex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The request sign: upper-case hex MD5 of the UTF-8 text. */
    static String sign(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The fields for the log, with the password fields and long values shortened. */
    String logText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            for (String p : PASSWORDS) {
                if (p.equals(e.getKey())) {
                    v = "***";
                }
            }
            if (v.length() > 40) {
                v = v.substring(0, 40) + "...";
            }
            sb.append(e.getKey()).append('=').append(v).append(' ');
        }
        return sb.toString().trim();
    }
}
