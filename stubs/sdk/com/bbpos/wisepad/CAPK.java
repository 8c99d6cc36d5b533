/*
 * Stand-in for the BBPOS WisePad SDK's CAPK type (a certification authority public key held by the
 * reader). The app meets it only in listener signatures; the simulated reader reports no CAPKs.
 */
package com.bbpos.wisepad;

public class CAPK {
}
