/*
 * Part of the gateway replacement: activities, invitations and feedback. The activities and the share
 * content come from the catalogue ([activities], [share]). 800809 activity list, 800802 detail (the
 * user has joined AC00001 once an order of theirs has TXNTYPE "06", the activity recharge), 900160
 * share content with the user's invitation link, 900164 the users registered with this user as
 * referrer (RECOMMENDUSRMP), 800191 feedback (kept in the table "feedback").
 */
package gateway;

import java.util.Map;

class ActivityCodes {

    /** Longest feedback the screen lets the user write. */
    static final int FEEDBACK_LENGTH = 200;

    private static final String[] USER_STATES = {"未认证", "认证审核中", "已认证", "认证未通过"};

    static void register(Gateway gateway) {
        gateway.on("800809", ActivityCodes::activities);
        gateway.on("800802", ActivityCodes::activityDetail);
        gateway.on("900160", ActivityCodes::shareContent);
        gateway.on("900164", ActivityCodes::invitedFriends);
        gateway.on("800191", ActivityCodes::feedback);
    }

    static Reply activities(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> activity : request.data().rows("activities")) {
            reply.item("ACTACCIFN").put("ACTACCNO", activity.get("ACTACCNO"))
                    .put("ACTACCPHOTO", request.gateway().baseUrl() + activity.get("ACTACCPHOTO"));
        }
        return reply;
    }

    static Reply activityDetail(Request request) {
        Map<String, String> activity = request.data().find("activities", "ACTACCNO", request.get("ACTACCNO"));
        if (activity == null) {
            return Reply.fail(Gateway.REFUSED, "活动不存在");
        }
        boolean joined = !Ledger.orders(request.state(), request.user(), "TXNTYPE", "06").isEmpty();
        return Reply.ok().put("ACTACCNAM", activity.get("ACTACCNAM")).put("TXT", activity.get("TXT"))
                .put("ACTACCPAR", activity.get("ACTACCPAR")).put("PARTICIPATION", joined ? "1" : "0");
    }

    static Reply shareContent(Request request) {
        Map<String, String> share = request.data().row("share");
        String base = request.gateway().baseUrl();
        return Reply.ok().put("TITLE", share.get("TITLE")).put("LOGOURL", base + share.get("LOGOURL"))
                .put("DETAILS", share.get("DETAILS"))
                .put("ADDRESSACCESS", base + share.get("ADDRESSACCESS") + "?RECOMMENDUSRMP=" + request.user().phone);
    }

    static Reply invitedFriends(Request request) {
        Reply reply = Reply.ok();
        for (State.User friend : request.state().users()) {
            if (request.user().phone.equals(friend.get("RECOMMENDUSRMP"))) {
                String status = friend.get("USR_STATUS");
                reply.item("INVITEDFRI").put("CUST_NAME", friend.get("USERNAME"))
                        .put("CUST_LOGIN", friend.phone.substring(0, 3) + "****" + friend.phone.substring(7))
                        .put("RECOMMTIME", friend.get("REGDATE"))
                        .put("USR_STATUS", status.matches("[0-3]") ? USER_STATES[Integer.parseInt(status)] : status);
            }
        }
        return reply;
    }

    static Reply feedback(Request request) {
        String content = request.get("CONTENT").trim();
        if (content.isEmpty()) {
            return Reply.fail(Gateway.REFUSED, "请填写反馈内容");
        }
        if (content.length() > FEEDBACK_LENGTH) {
            return Reply.fail(Gateway.REFUSED, "反馈内容不能超过" + FEEDBACK_LENGTH + "字");
        }
        Map<String, String> feedback = request.state().newRecord("feedback", request.user());
        feedback.put("CONTENT", content);
        feedback.put("DATE", Ledger.now("yyyy-MM-dd HH:mm:ss"));
        return Reply.ok("感谢您的反馈");
    }
}
