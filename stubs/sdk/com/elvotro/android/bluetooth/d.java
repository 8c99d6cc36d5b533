/*
 * Stand-in for the Elvotro reader SDK's found-device record (com.elvotro.android.bluetooth.d).
 */
package com.elvotro.android.bluetooth;

public class d {

    /** Device name. */
    public String a;
    /** Device address. */
    public String b;
}
