/*
 * Stand-in for the DC reader SDK's StringUtils (com.zaldalia.p27.lib.util).
 */
package com.zaldalia.p27.lib.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
