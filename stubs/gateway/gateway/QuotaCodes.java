/*
 * Part of the gateway replacement: the merchant's quota and the locked account.
 * 412224 quota balance (user field QUOTA_BAL), 412223 quota remittance application (table
 * "quotaApplications"; passes when name and ID number are the user's and the flow number is new),
 * 800801 locked account (user fields LOCK_PRINCIPAL, LOCK_INTEREST; notice from [lockaccount]),
 * 800803 available balance -> locked principal, 800804 locked interest, then principal -> available.
 */
package gateway;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

class QuotaCodes {

    static final String QUOTA = "QUOTA_BAL";
    static final String PRINCIPAL = "LOCK_PRINCIPAL";
    static final String INTEREST = "LOCK_INTEREST";

    static void register(Gateway gateway) {
        gateway.on("412224", QuotaCodes::quota);
        gateway.on("412223", QuotaCodes::applyQuota);
        gateway.on("800801", QuotaCodes::lockedAccount);
        gateway.on("800803", QuotaCodes::lockIn);
        gateway.on("800804", QuotaCodes::lockOut);
    }

    static Reply quota(Request request) {
        return Reply.ok().put("QUOTA_BAL", Ledger.money(Ledger.balance(request.user(), QUOTA)));
    }

    static Reply applyQuota(Request request) {
        State.User user = request.user();
        if (!user.get("USERNAME").equals(request.get("user_name"))
                || !user.get("USERNO").equalsIgnoreCase(request.get("Identity_No"))) {
            return Reply.fail(Gateway.REFUSED, "姓名或身份证号与实名信息不符");
        }
        BigDecimal amount = Ledger.amount(request.get("apply_amount"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "汇款金额不正确");
        }
        if (!request.has("bank_name") || !request.has("contract_No") || !request.has("Remittance")) {
            return Reply.fail(Gateway.REFUSED, "请填写汇款银行、合同编号和流水号");
        }
        for (Map<String, String> application : request.state().table("quotaApplications")) {
            if (application.get("Remittance").equals(request.get("Remittance"))) {
                return Reply.fail(Gateway.REFUSED, "该流水号已提交过申请");
            }
        }
        Map<String, String> application = new LinkedHashMap<String, String>();
        for (String field : new String[] {"USRMP", "user_name", "Identity_No", "apply_amount", "bank_name",
            "contract_No", "Remittance", "msg"}) {
            application.put(field, request.get(field));
        }
        request.state().table("quotaApplications").add(application);
        user.fields.put(QUOTA, Ledger.money(Ledger.balance(user, QUOTA).add(amount)));
        return Reply.ok("额度申请已通过，总额度" + user.get(QUOTA) + "元");
    }

    static Reply lockedAccount(Request request) {
        DecimalFormat grouped = new DecimalFormat("#,##0.00");
        State.User user = request.user();
        return Reply.ok().put("PRINCIPAL", grouped.format(Ledger.balance(user, PRINCIPAL)))
                .put("INTEREST", grouped.format(Ledger.balance(user, INTEREST)))
                .put("TXT", request.data().row("lockaccount").get("TXT"));
    }

    static Reply lockIn(Request request) throws Exception {
        if (!request.data().row("lockaccount").get("ACTACCNO").equals(request.get("ACTACCNO"))) {
            return Reply.fail(Gateway.REFUSED, "锁定账户不存在");
        }
        Reply refused = AccountCodes.checkTransfer(request, "转入");
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        State.User user = request.user();
        if (!Ledger.take(user, amount)) {
            return Reply.fail(Gateway.REFUSED, "可用余额不足");
        }
        user.fields.put(PRINCIPAL, Ledger.money(Ledger.balance(user, PRINCIPAL).add(amount)));
        return Reply.ok("转入成功");
    }

    static Reply lockOut(Request request) throws Exception {
        Reply refused = AccountCodes.checkTransfer(request, "转出");
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        State.User user = request.user();
        BigDecimal interest = Ledger.balance(user, INTEREST);
        BigDecimal principal = Ledger.balance(user, PRINCIPAL);
        if (interest.add(principal).compareTo(amount) < 0) {
            return Reply.fail(Gateway.REFUSED, "锁定账户余额不足");
        }
        BigDecimal fromInterest = interest.min(amount);
        user.fields.put(INTEREST, Ledger.money(interest.subtract(fromInterest)));
        user.fields.put(PRINCIPAL, Ledger.money(principal.subtract(amount.subtract(fromInterest))));
        Ledger.add(user, Ledger.AVAILABLE, amount);
        return Reply.ok("转出成功，" + Ledger.money(amount) + "元已转入可用余额");
    }
}
