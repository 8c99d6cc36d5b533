/*
 * Stand-in for the Elvotro reader SDK's CardMessageConfig (com.elvotro.android.common): the
 * prompts a reader with a display shows while it waits for a card.
 */
package com.elvotro.android.common;

import android.content.Context;

public class CardMessageConfig {

    public static String getReadCardMsg(Context context) {
        return "请刷卡";
    }

    public static String getInputCardMsg(Context context) {
        return "请插卡";
    }
}
