/*
 * Stand-in for the Elvotro audio reader SDK's decode result (com.elvotro.cswiper4.f).
 */
package com.elvotro.cswiper4;

public enum f {
    DECODE_SWIPE_FAIL,
    DECODE_CRC_ERROR,
    DECODE_UNKNOWN_ERROR,
    DECODE_COMM_ERROR
}
