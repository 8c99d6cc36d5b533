/*
 * Defines the integer progress codes a card reader reports during a transaction and turns a code
 * into a display prompt. A static map, filled once when the class loads, links seven of the twelve
 * codes to Chinese prompt text. getDescription looks a code up in that map.
 */
package com.landicorp.mpos.reader.model;

import java.util.HashMap;
import java.util.Map;

public class MPosProgressCode {

    public static final int TM_PRO_CODE_SWIPE_CARD = 0xCE01;//"请刷卡"
    public static final int TM_PRO_CODE_CONFIRM_CARD = 0xCE02;//"请确认"
    public static final int TM_PRO_CODE_INPUT_PIN = 0xCE03;//"请输入密码"
    /**
     * Codes 0xCE04 through 0xCE08 get no entry in the static map below, so getDescription returns
     * null for them.
     */
    public static final int TM_PRO_CODE_INPUT_DATA = 0xCE04;
    public static final int TM_PRO_CODE_CONFIRM_DATA = 0xCE05;
    public static final int TM_PRO_CODE_TRADE_PROCESS = 0xCE06;
    public static final int TM_PRO_CODE_PRINTER_BUSY = 0xCE07;
    public static final int TM_PRO_CODE_PRINTER_WORK = 0xCE08;
    public static final int TM_PRO_CODE_RESWIPE = 0xCE09;//"请重刷"
    public static final int TM_PRO_CODE_INSERT_ICC = 0xCE10;//"请插卡"
    public static final int TM_PRO_CODE_SWIPE_ICC = 0xCE11;//"请刷/插卡"
    public static final int TM_PRO_CODE_FORCE_INSERT_ICC = 0xCE12;//"强制插卡"

    private static Map<Integer, String> progressMap = new HashMap<>();

    static {
        progressMap.put(TM_PRO_CODE_SWIPE_CARD, "请刷卡");//TM_PRO_CODE_SWIPE_CARD
        progressMap.put(TM_PRO_CODE_CONFIRM_CARD, "请确认");//TM_PRO_CODE_CONFIRM_CARD
        progressMap.put(TM_PRO_CODE_INPUT_PIN, "请输入密码");//TM_PRO_CODE_INPUT_PIN
        progressMap.put(TM_PRO_CODE_RESWIPE, "请重刷");
        progressMap.put(TM_PRO_CODE_INSERT_ICC, "请插卡");
        progressMap.put(TM_PRO_CODE_SWIPE_ICC, "请刷/插卡");
        progressMap.put(TM_PRO_CODE_FORCE_INSERT_ICC, "强制插卡");

    }

    /**
     * Returns null for any code without a map entry, for example TM_PRO_CODE_PRINTER_BUSY or any
     * value not declared here. Callers need a fallback for a null prompt.
     */
    public static String getDescription(int mStatusCode) {

        return progressMap.get(mStatusCode);
    }
}
