/*
 * Part of the gateway replacement: verification and personal data. 800225 real-name material
 * (uploadAll: photos and settlement card, uploadPic: photos, uploadBankInfo: card), 800225B name, ID
 * number and email, 800225C four-factor check, 800004 name and ID number, 800227 merchant material,
 * 800335 photo captions, 800100 guide page. The material a user sent is kept (table "realname",
 * "merchants": form fields, and of each photo its size and digest; the card sent is the user's
 * settlement card) and reviewed at once: complete material passes (USR_STATUS / MER_STATUS 2); else the
 * statuses name what to send again and why.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

class VerifyCodes {

    /** Photos of 800225: the ID card's (CUST_REG_STATUS 01 when one is missing), the bank card's (02). */
    static final String[] ID_PHOTOS = {"CERT_FRONT", "CERT_BACK", "PER_CERT"};
    static final String[] CARD_PHOTOS = {"BANK_FRONT", "BANK_BACK", "PER_BANK"};
    /** The settlement card of 800225 (CUST_REG_STATUS 03 when it is wrong). */
    static final String[] CARD = {"BANKCARDNO", "BANKCODE", "PROVINCE", "CITY", "BRANCHNAME"};
    /** The merchant form of 800227 (MER_APPLY_STATUS 07 when it is wrong) and its photos (08). */
    static final String[] MERCHANT_FORM = {"MERNAME", "MERLICENSE", "LICENBEGIN", "LICENEND", "MERDEVID"};
    static final String[] MERCHANT_PHOTOS = {"ARCHFLPH01", "ARCHFLPH02", "ARCHFLPH03"};

    static void register(Gateway gateway) {
        gateway.on("800225", VerifyCodes::realNameMaterial);
        gateway.on("800225B", VerifyCodes::changeIdentity);
        gateway.on("800225C", VerifyCodes::fourFactor);
        gateway.on("800004", VerifyCodes::saveIdentity);
        gateway.on("800227", VerifyCodes::merchant);
        gateway.onPublic("800335", VerifyCodes::captions);
        gateway.onPublic("800100", VerifyCodes::guide);
    }

    static Reply realNameMaterial(Request request) throws Exception {
        State.User user = request.user();
        String type = request.get("uploadType");
        if (reviewed(user.get("USR_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "该状态不支持修改");
        }
        if (!type.matches("uploadAll|uploadPic|uploadBankInfo")) {
            return Reply.fail(Gateway.REFUSED, "未知的上传类型");
        }
        Map<String, String> material = record(request.state(), "realname", user);
        if (!"uploadBankInfo".equals(type)) {
            for (String field : ID_PHOTOS) {
                material.put(field, photo(request.get(field)));
            }
            for (String field : CARD_PHOTOS) {
                material.put(field, photo(request.get(field)));
            }
        }
        if (!"uploadPic".equals(type)) {
            for (String field : CARD) {
                material.put(field, request.get(field));
            }
        }
        return reviewRealName(request, user, material);
    }

    /** Decides the real-name review on the material kept, sets the user's statuses and answers. */
    static Reply reviewRealName(Request request, State.User user, Map<String, String> material) {
        String status = null;
        String cause = null;
        if (!complete(material, ID_PHOTOS)) {
            status = "01";
            cause = "身份证照片缺失或无法识别";
        } else if (!complete(material, CARD_PHOTOS)) {
            status = "02";
            cause = "银行卡照片缺失或无法识别";
        } else {
            cause = CardCodes.problem(request, user, value(material, "BANKCARDNO"), value(material, "BANKCODE"),
                    value(material, "PROVINCE"), value(material, "CITY"), value(material, "BRANCHNAME"), user.get("USERNAME"), true);
            if (cause != null) {
                status = "03";
            } else {
                cause = identityProblem(user.get("USERNAME"), user.get("USERNO"));
                status = cause == null ? null : "04";
            }
        }
        if (!value(material, "BANKCARDNO").isEmpty()) {
            CardCodes.settle(request, user, value(material, "BANKCARDNO"), value(material, "BANKCODE"),
                    value(material, "PROVINCE"), value(material, "CITY"), value(material, "BRANCHNAME"), "");
        }
        if (status != null) {
            user.fields.put("USR_STATUS", "3");
            user.fields.put("CUST_REG_STATUS", status);
            user.fields.put("CERT_FAILCAUSE", cause);
            return Reply.fail(Gateway.REFUSED, "实名认证审核未通过：" + cause);
        }
        user.fields.put("USR_STATUS", "2");
        user.fields.put("BANK_FLAG", "1");
        user.fields.remove("CUST_REG_STATUS");
        user.fields.remove("CERT_FAILCAUSE");
        return Reply.ok("实名认证审核通过");
    }

    /** 800225B: the name, ID number and email of a refused review; the material kept is reviewed again. */
    static Reply changeIdentity(Request request) {
        State.User user = request.user();
        if (!request.get("EMAIL").matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            return Reply.fail(Gateway.REFUSED, "电子邮箱格式不正确");
        }
        Reply refusal = takeIdentity(request, user);
        if (refusal != null) {
            return refusal;
        }
        Map<String, String> material = request.state().record("realname", user);
        return material == null ? Reply.ok("个人信息修改成功") : reviewRealName(request, user, material);
    }

    /** 800225C: name and ID number as registered, the card held by that name at the bank with that phone. */
    static Reply fourFactor(Request request) {
        State.User user = request.user();
        Map<String, String> verified = Map.of("USRMP", request.get("MOBILE"));
        if (!request.state().table("verifiedPhones").remove(verified)) {
            return Reply.fail(Gateway.REFUSED, "请先验证预留手机号");
        }
        Map<String, String> check = record(request.state(), "fourFactor", user);
        for (String field : new String[] {"NAME", "CERT", "CARDNO", "MOBILE"}) {
            check.put(field, request.get(field));
        }
        if (!request.get("NAME").equals(user.get("USERNAME")) || !request.get("CERT").equalsIgnoreCase(user.get("USERNO"))) {
            return Reply.fail(Gateway.REFUSED, "姓名、身份证号与注册信息不一致");
        }
        Map<String, String> card = Cards.bankCard(request, request.get("CARDNO"));
        if (card == null || !card.get("HOLDER").equals(request.get("NAME")) || !card.get("PHONE").equals(request.get("MOBILE"))) {
            return Reply.fail(Gateway.REFUSED, "银行卡、持卡人与预留手机号不一致");
        }
        user.fields.put("FOUR_FACTOR_STATUS", "1");
        return Reply.ok("四要素验证通过");
    }

    /** 800004: name and ID number, while no real-name review holds them. */
    static Reply saveIdentity(Request request) {
        State.User user = request.user();
        Reply refusal = takeIdentity(request, user);
        if (refusal != null) {
            return refusal;
        }
        user.fields.put("IDTYPECOD", request.get("IDTYPECOD"));
        return Reply.ok("个人信息保存成功");
    }

    /** Puts the request's name, ID number (and email, when sent) on the user; else the refusal. */
    private static Reply takeIdentity(Request request, State.User user) {
        if (reviewed(user.get("USR_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "身份资料已提交审核，不能修改");
        }
        String problem = identityProblem(request.get("USERNAME"), request.get("USERNO"));
        if (problem != null) {
            return Reply.fail(Gateway.REFUSED, problem);
        }
        user.fields.put("USERNAME", request.get("USERNAME"));
        user.fields.put("USERNO", request.get("USERNO").toUpperCase());
        if (request.has("EMAIL")) {
            user.fields.put("EMAIL", request.get("EMAIL"));
        }
        return null;
    }

    /** 800227: the form, the photos or both; what was not sent is kept from before. */
    static Reply merchant(Request request) throws Exception {
        State.User user = request.user();
        if (!"2".equals(user.get("USR_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "请先进行实名认证");
        }
        if (reviewed(user.get("MER_STATUS"))) {
            return Reply.fail(Gateway.REFUSED, "该状态不支持修改");
        }
        Map<String, String> material = record(request.state(), "merchants", user);
        if (request.has("MERNAME") || request.has("MERLICENSE")) {
            for (String field : MERCHANT_FORM) {
                material.put(field, request.get(field));
            }
        }
        if (request.has("ARCHFLPH01") || request.has("ARCHFLPH02") || request.has("ARCHFLPH03")) {
            for (String field : MERCHANT_PHOTOS) {
                material.put(field, photo(request.get(field)));
            }
        }
        String cause = licenceProblem(material);
        String applyStatus = "07";
        if (cause == null && !complete(material, MERCHANT_PHOTOS)) {
            cause = "商户照片缺失或无法识别";
            applyStatus = "08";
        }
        if (cause != null) {
            user.fields.put("MER_STATUS", "3");
            user.fields.put("MER_APPLY_STATUS", applyStatus);
            return Reply.fail(Gateway.REFUSED, "商户审核未通过：" + cause);
        }
        user.fields.put("MER_STATUS", "2");
        user.fields.remove("MER_APPLY_STATUS");
        return Reply.ok("商户审核通过");
    }

    static Reply captions(Request request) {
        return Reply.ok().putAll(request.data().row("captions"));
    }

    /** The guide page, made from the catalogue's steps, as a data: address the app opens in a web view. */
    static Reply guide(Request request) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>实名认证操作说明</title></head>"
                + "<body><h3>实名认证操作说明</h3><ol>");
        for (Map<String, String> step : request.data().rows("guide")) {
            html.append("<li>").append(step.get("STEP")).append("</li>");
        }
        html.append("</ol></body></html>");
        String page = URLEncoder.encode(html.toString(), StandardCharsets.UTF_8).replace("+", "%20");
        return Reply.ok().put("CRETGUIDEURL", "data:text/html;charset=utf-8," + page);
    }

    /** Under review ("1") or passed ("2"): the material can no longer change. */
    private static boolean reviewed(String status) {
        return "1".equals(status) || "2".equals(status);
    }

    /** What is wrong with a name and ID number (18 digits or X, right check digit); null when nothing is. */
    static String identityProblem(String name, String idNo) {
        if (!name.matches("[\\u4e00-\\u9fa5]{2,10}")) {
            return "姓名须为2-10个汉字";
        }
        String number = idNo.toUpperCase();
        if (!number.matches("\\d{17}[\\dX]")) {
            return "身份证号码格式不正确";
        }
        int sum = 0;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == number.charAt(17) ? null : "身份证号码校验位错误";
    }

    /** What is wrong with a merchant form: name, licence number (15 digits or an 18-character code), dates. */
    private static String licenceProblem(Map<String, String> form) {
        if (value(form, "MERNAME").isEmpty()) {
            return "商户名称为空";
        }
        if (!value(form, "MERLICENSE").matches("\\d{15}|[0-9A-Z]{18}")) {
            return "营业执照注册号格式不正确";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            Date begin = format.parse(value(form, "LICENBEGIN"));
            Date end = format.parse(value(form, "LICENEND"));
            if (!begin.before(end)) {
                return "营业执照起止日期有误";
            }
            return end.after(new Date()) ? null : "营业执照已过期";
        } catch (ParseException e) {
            return "营业执照起止日期有误";
        }
    }

    /** What is kept of a photo: its size and digest, or "" when it is missing or not an image. */
    static String photo(String base64) throws Exception {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return "";
        }
        BufferedImage image = bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return "";
        }
        return image.getWidth() + "x" + image.getHeight() + " " + bytes.length + " bytes sha1 "
                + AccountCodes.hex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    private static boolean complete(Map<String, String> material, String[] photos) {
        for (String field : photos) {
            if (value(material, field).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String value(Map<String, String> record, String field) {
        String value = record.get(field);
        return value == null ? "" : value;
    }

    /** The user's record in the table, made on first use. */
    static Map<String, String> record(State state, String table, State.User user) {
        Map<String, String> record = state.record(table, user);
        return record != null ? record : state.newRecord(table, user);
    }
}
