/*
 * Part of the gateway replacement: the codes the app calls at start-up, from the catalogue file.
 * 800246 notices, 800090 feature gate, 800190 version, 900155 banners.
 */
package gateway;

import java.util.Map;

class StartupCodes {

    static void register(Gateway gateway) {
        gateway.onPublic("800246", StartupCodes::notices);
        gateway.onPublic("800090", StartupCodes::featureGate);
        gateway.onPublic("800190", StartupCodes::version);
        gateway.onPublic("900155", StartupCodes::banners);
    }

    static Reply notices(Request request) {
        return Reply.ok().items("NODE", request.data().rows("notices"));
    }

    /** A feature (BUTNAME) is let through when the catalogue lists it as open. */
    static Reply featureGate(Request request) {
        Map<String, String> feature = request.data().find("features", "BUTNAME", request.get("BUTNAME"));
        if (feature == null) {
            return Reply.fail(Gateway.REFUSED, "未知的功能：" + request.get("BUTNAME"));
        }
        if (!"1".equals(feature.get("OPEN"))) {
            return Reply.fail(Gateway.REFUSED, feature.get("MSG"));
        }
        return Reply.ok();
    }

    static Reply version(Request request) {
        Map<String, String> version = request.data().row("version");
        String message = version.get("VERCODE").equals(request.get("OLDVERCODE")) ? "已是最新版本" : "发现新版本";
        return Reply.ok(message).put("VERCODE", version.get("VERCODE")).put("OLDVERNAME", version.get("OLDVERNAME"))
                .put("APKURL", request.gateway().baseUrl() + version.get("APKURL"))
                .put("APPEXPLAIN", version.get("APPEXPLAIN")).put("COMPULSORY_FLAG", version.get("COMPULSORY_FLAG"));
    }

    static Reply banners(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> banner : request.data().rows("banners")) {
            reply.item("IMGIFN").put("APPIMG_PATH", request.gateway().baseUrl() + banner.get("APPIMG_PATH"))
                    .put("APPIMG_URL", banner.get("APPIMG_URL")).put("APPIMG_CLICK", banner.get("APPIMG_CLICK"));
        }
        return reply;
    }
}
