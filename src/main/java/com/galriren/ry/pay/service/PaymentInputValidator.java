/*
 * Checks in a fixed order: the unit is tested first, so when both inputs are missing only the unit
 * message comes back. Both inputs are trimmed before the checks, so " 部门/单位 " counts as no choice
 * and a blank account counts as empty.
 */
package com.galriren.ry.pay.service;

/**
 * The utility-bill query's input check: a pay unit must be chosen (the label still showing its
 * placeholder "部门/单位" is none) and an account number entered. Returns "" when both are there,
 * else the message to show.
 */
public class PaymentInputValidator {

    private static final String UNIT_PLACEHOLDER = "部门/单位";

    public static String validateInput(String payUnit, String account) {
        if (payUnit == null || payUnit.trim().length() == 0 || UNIT_PLACEHOLDER.equals(payUnit.trim())) {
            return "请选择部门/单位";
        }
        if (account == null || account.trim().length() == 0) {
            return "请输入缴费账号";
        }
        return "";
    }
}
