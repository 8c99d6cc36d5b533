/*
 * Stand-in for the DC reader SDK's DcConstant (com.zaldalia.p27.lib.util). The server address a
 * screen shows points at this machine.
 */
package com.zaldalia.p27.lib.util;

public class DcConstant {

    public static final String SERVER_IP = "127.0.0.1";
}
