/*
 * Part of the gateway replacement: loans. The products and the pictures each one needs come from
 * the catalogue ([loans], [loanpics]); an application (800260) with every picture and the user's
 * real name passes its review at once, is kept in the table "loans" (CREDCHK_ID, USRMP, CRED_ID,
 * REALNAME, PHONE, CREA_DATE, CHK_DATE, STATUS) and its pictures are served as /img/<CREDCHK_ID>_<PICID>.jpg.
 * 800261 products, 800262 conditions (STATUS "0" while the user has not applied for it), 800265
 * picture slots, 800263 the user's applications, 800264 their pictures.
 */
package gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LoanCodes {

    static void register(Gateway gateway) {
        gateway.on("800261", LoanCodes::products);
        gateway.on("800262", LoanCodes::productDetail);
        gateway.on("800265", LoanCodes::pictureSlots);
        gateway.on("800260", LoanCodes::apply);
        gateway.on("800263", LoanCodes::applications);
        gateway.on("800264", LoanCodes::applicationPictures);
    }

    static Reply products(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> product : request.data().rows("loans")) {
            reply.item("GRP").put("CRED_ID", product.get("CRED_ID")).put("CRED_NAME", product.get("CRED_NAME"))
                    .put("CRED_DESC", product.get("CRED_DESC")).put("FJPATH", imageUrl(request, product));
        }
        return reply;
    }

    static Reply productDetail(Request request) {
        Map<String, String> product = request.data().find("loans", "CRED_ID", request.get("CRED_ID"));
        if (product == null) {
            return Reply.fail(Gateway.REFUSED, "借款产品不存在");
        }
        boolean applied = request.state().record("loans", request.user(), "CRED_ID", product.get("CRED_ID")) != null;
        return Reply.ok().put("CRED_COND", product.get("CRED_COND")).put("STATUS", applied ? "1" : "0");
    }

    static Reply pictureSlots(Request request) {
        if (request.data().find("loans", "CRED_ID", request.get("CRED_ID")) == null) {
            return Reply.fail(Gateway.REFUSED, "借款产品不存在");
        }
        Reply reply = Reply.ok();
        for (Map<String, String> slot : slots(request)) {
            reply.item("GRP").put("PICNAME", slot.get("PICNAME")).put("PICID", slot.get("PICID"));
        }
        return reply;
    }

    static Reply apply(Request request) {
        Map<String, String> product = request.data().find("loans", "CRED_ID", request.get("CRED_ID"));
        if (product == null) {
            return Reply.fail(Gateway.REFUSED, "借款产品不存在");
        }
        if (request.state().record("loans", request.user(), "CRED_ID", product.get("CRED_ID")) != null) {
            return Reply.fail(Gateway.REFUSED, "您已申请过该产品");
        }
        if (!request.has("REALNAME")) {
            return Reply.fail(Gateway.REFUSED, "请先完成实名认证");
        }
        Map<String, String> pictures = new LinkedHashMap<String, String>();
        for (Map<String, String> slot : slots(request)) {
            String picture = null;
            for (int i = 1; request.has("PICID" + i); i++) {
                if (slot.get("PICID").equals(request.get("PICID" + i))) {
                    picture = request.get("PICURL" + i);
                }
            }
            if (picture == null || !RecordCodes.isPicture(picture)) {
                return Reply.fail(Gateway.REFUSED, "缺少照片：" + slot.get("PICNAME"));
            }
            pictures.put(slot.get("PICID"), picture);
        }
        Map<String, String> application = request.state().newRecord("loans", request.user());
        application.put("CREDCHK_ID", request.state().nextId("C"));
        application.put("CRED_ID", product.get("CRED_ID"));
        application.put("REALNAME", request.get("REALNAME"));
        application.put("PHONE", request.get("PHONE"));
        application.put("CREA_DATE", Ledger.now("yyyy-MM-dd HH:mm:ss"));
        application.put("CHK_DATE", application.get("CREA_DATE"));
        application.put("STATUS", "审核通过");
        for (Map.Entry<String, String> picture : pictures.entrySet()) {
            Images.store(request.state(), pictureName(application, picture.getKey()), picture.getValue());
        }
        return Reply.ok("借款申请已提交，审核通过");
    }

    static Reply applications(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> application : request.state().table("loans")) {
            if (request.user().phone.equals(application.get("USRMP"))) {
                Map<String, String> product = request.data().find("loans", "CRED_ID", application.get("CRED_ID"));
                reply.item("GRP").put("CREDCHK_ID", application.get("CREDCHK_ID"))
                        .put("CREA_DATE", application.get("CREA_DATE")).put("CHK_DATE", application.get("CHK_DATE"))
                        .put("STATUS", application.get("STATUS")).put("FJPATH", imageUrl(request, product));
            }
        }
        return reply;
    }

    static Reply applicationPictures(Request request) {
        Map<String, String> application = request.state().record("loans", request.user(), "CREDCHK_ID",
                request.get("CREDCHK_ID"));
        if (application == null) {
            return Reply.fail(Gateway.REFUSED, "借款申请不存在");
        }
        Reply reply = Reply.ok();
        for (Map<String, String> slot : request.data().rows("loanpics")) {
            if (slot.get("CRED_ID").equals(application.get("CRED_ID"))) {
                reply.item("GRP").put("PICNAME", slot.get("PICNAME")).put("PICURL",
                        request.gateway().baseUrl() + "img/" + pictureName(application, slot.get("PICID")));
            }
        }
        return reply;
    }

    private static List<Map<String, String>> slots(Request request) {
        List<Map<String, String>> slots = new ArrayList<Map<String, String>>();
        for (Map<String, String> slot : request.data().rows("loanpics")) {
            if (slot.get("CRED_ID").equals(request.get("CRED_ID"))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static String pictureName(Map<String, String> application, String picId) {
        return application.get("CREDCHK_ID") + "_" + picId + ".jpg";
    }

    private static String imageUrl(Request request, Map<String, String> product) {
        return request.gateway().baseUrl() + product.get("FJPATH");
    }
}
