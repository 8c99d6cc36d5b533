/*
 * Part of the gateway replacement: users, log-in and passwords.
 * 800003 profile (also "is this phone registered?"), 800000/800001 SMS code, 900159 agreement,
 * 800002 register, 800011 log in, 800006 reset login password, 800005 change login password,
 * 800008 set pay password, 800007 change pay password, 800270 pay-password state.
 */
package gateway;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class AccountCodes {

    /** The master key under which PINKEY (the user's PIN working key) is sent. */
    static final String MASTER_KEY = "0123456789ABCDEF1111111111111111";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Profile fields of 800003, in the order they are sent. */
    private static final String[] PROFILE = {"USERNAME", "USERNO", "IDTYPECOD", "EMAIL", "EMAIL_STATUS", "USRID",
        "USR_STATUS", "CUST_REG_STATUS", "CERT_FAILCAUSE", "FOUR_FACTOR_STATUS", "MER_STATUS", "MER_APPLY_STATUS",
        "REQ_MER_STATUS", "WEIXIN_STATUS", "BANK_FLAG", "TER_ACTION", "TERMTYPE", "TERMNAME"};

    static void register(Gateway gateway) {
        gateway.onPublic("800003", AccountCodes::profile);
        gateway.onPublic("800000", AccountCodes::sendSms);
        gateway.onPublic("800001", AccountCodes::checkSms);
        gateway.onPublic("900159", AccountCodes::agreement);
        gateway.onPublic("800002", AccountCodes::registerUser);
        gateway.onPublic("800011", AccountCodes::login);
        gateway.onPublic("800006", AccountCodes::resetLoginPassword);
        gateway.on("800005", AccountCodes::changeLoginPassword);
        gateway.on("800008", AccountCodes::setPayPassword);
        gateway.on("800007", AccountCodes::changePayPassword);
        gateway.on("800270", AccountCodes::payPasswordState);
    }

    static Reply profile(Request request) {
        State.User user = request.user();
        if (user == null) {
            return Reply.fail(Gateway.REFUSED, "用户不存在");
        }
        return Reply.ok().putPresent(user.fields, PROFILE);
    }

    static Reply sendSms(Request request) {
        String phone = request.get("USRMP");
        if (!phone.matches("1\\d{10}")) {
            return Reply.fail(Gateway.REFUSED, "手机号格式不正确");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        request.state().putSmsCode(phone, code);
        // In this stub the code is only written to the gateway's log and no SMS is sent, although
        // the reply still says it was sent; a real gateway would deliver it to the phone.
        Gateway.log("SMS to " + phone + ": " + code);
        return Reply.ok("验证码已发送");
    }

    static Reply checkSms(Request request) {
        String phone = request.get("USRMP");
        String code = request.state().smsCode(phone);
        if (code == null || !code.equals(request.get("VERIFYNUM"))) {
            return Reply.fail(Gateway.REFUSED, "验证码错误");
        }
        request.state().removeSmsCode(phone);
        request.state().table("verifiedPhones").add(Map.of("USRMP", phone));
        return Reply.ok("验证成功");
    }

    static Reply agreement(Request request) {
        Map<String, String> agreement = request.data().find("agreements", "AGREEMENT_ID", request.get("AGREEMENT_ID"));
        if (agreement == null) {
            return Reply.fail(Gateway.REFUSED, "协议不存在");
        }
        return Reply.ok().putAll(agreement);
    }

    static Reply registerUser(Request request) throws Exception {
        String phone = request.get("USRMP");
        if (request.state().user(phone) != null) {
            return Reply.fail(Gateway.REFUSED, "该手机号已注册");
        }
        if (!request.state().table("verifiedPhones").contains(Map.of("USRMP", phone))) {
            return Reply.fail(Gateway.REFUSED, "请先验证手机号");
        }
        String password = request.password("USRPWD");
        if (password.length() < 5) {
            return Reply.fail(Gateway.REFUSED, "登录密码长度应为5-15位");
        }
        State.User user = request.state().addUser(phone, password);
        String payPassword = request.password("PAYPWD");
        user.payPwd = payPassword.isEmpty() ? null : payPassword;
        for (String field : new String[] {"USERNAME", "USERNO", "IDTYPECOD", "EMAIL", "RECOMMENDUSRMP", "PROVINCE",
            "CITY", "DISTRICT", "FULLADDRESS"}) {
            user.fields.put(field, request.get(field));
        }
        user.fields.put("USRID", request.state().nextId("U"));
        user.fields.put("USR_STATUS", "0");
        user.fields.put("FOUR_FACTOR_STATUS", "0");
        user.fields.put("MER_STATUS", "0");
        user.fields.put("WEIXIN_STATUS", "1");
        user.fields.put("REGDATE", request.get("TXNDAT"));
        request.state().table("verifiedPhones").remove(Map.of("USRMP", phone));
        return Reply.ok("注册成功，请登录");
    }

    static Reply login(Request request) throws Exception {
        State.User user = request.user();
        if (user == null || !user.loginPwd.equals(request.password("USRPWD"))) {
            return Reply.fail(Gateway.REFUSED, "手机号或登录密码错误");
        }
        request.state().login(user);
        return Reply.ok("登录成功").put("CUST_NAME", user.get("USERNAME")).put("PINKEY", pinKey(user));
    }

    static Reply resetLoginPassword(Request request) throws Exception {
        State.User user = request.user();
        if (user == null || !user.get("USERNO").equalsIgnoreCase(request.get("USERNO"))) {
            return Reply.fail(Gateway.REFUSED, "手机号与身份证号不匹配");
        }
        user.loginPwd = request.password("NUSRPWD");
        request.state().logout(user);
        return Reply.ok("登录密码已重置");
    }

    static Reply changeLoginPassword(Request request) throws Exception {
        State.User user = request.user();
        if (!user.loginPwd.equals(request.password("USRPWD"))) {
            return Reply.fail(Gateway.REFUSED, "原登录密码错误");
        }
        user.loginPwd = request.password("NUSRPWD");
        return Reply.ok("登录密码修改成功");
    }

    static Reply setPayPassword(Request request) throws Exception {
        State.User user = request.user();
        if (!user.get("USERNO").equalsIgnoreCase(request.get("USERNO"))) {
            return Reply.fail(Gateway.REFUSED, "身份证号不正确");
        }
        user.payPwd = request.password("NUSRPWD");
        return Reply.ok("支付密码设置成功");
    }

    static Reply changePayPassword(Request request) throws Exception {
        State.User user = request.user();
        if (user.payPwd == null || !user.payPwd.equals(request.password("USRPWD"))) {
            return Reply.fail(Gateway.REFUSED, "原支付密码错误");
        }
        user.payPwd = request.password("NUSRPWD");
        return Reply.ok("支付密码修改成功");
    }

    static Reply payPasswordState(Request request) {
        return Reply.ok().put("USRLIQFLG", request.user().payPwd == null ? "00" : "02");
    }

    /** The pay password check of the money codes: null when it is right, else the refusal. */
    static Reply checkPayPassword(Request request) throws Exception {
        State.User user = request.user();
        if (user.payPwd == null) {
            return Reply.fail(Gateway.REFUSED, "请先设置支付密码");
        }
        if (!user.payPwd.equals(request.password("PAYPWD"))) {
            return Reply.fail(Gateway.REFUSED, "支付密码错误");
        }
        return null;
    }

    /** The pay password and the amount (TXAMT) of a transfer in or out: null when both are right, else the refusal. */
    static Reply checkTransfer(Request request, String what) throws Exception {
        Reply refused = checkPayPassword(request);
        if (refused == null && Ledger.amount(request.get("TXAMT")) == null) {
            refused = Reply.fail(Gateway.REFUSED, what + "金额不正确");
        }
        return refused;
    }

    /** The pay password check, then the amount taken from the available balance: null when paid, else the refusal. */
    static Reply payFromBalance(Request request, BigDecimal amount, String shortMessage) throws Exception {
        Reply refused = checkPayPassword(request);
        if (refused == null && !Ledger.take(request.user(), amount)) {
            refused = Reply.fail(Gateway.REFUSED, shortMessage);
        }
        return refused;
    }

    /** The user's PIN working key (made once, kept as WORKKEY) under the master key, in hex. */
    static String pinKey(State.User user) throws Exception {
        if (user.get("WORKKEY").isEmpty()) {
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            user.fields.put("WORKKEY", hex(key));
        }
        return hex(tripleDes(Cipher.ENCRYPT_MODE, MASTER_KEY, Request.hex(user.get("WORKKEY"))));
    }

    /** 3DES-ECB without padding under a 16- or 24-byte hex key. */
    static byte[] tripleDes(int mode, String hexKey, byte[] data) throws Exception {
        byte[] key = Request.hex(hexKey);
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
