/*
 * Stand-in for the Elvotro reader SDK's command result (com.elvotro.protol.android.c).
 */
package com.elvotro.protol.android;

public class c {

    /** Result code: 0 done, 1 no answer, 10 cancelled, -1 error. */
    public int n;
    /** Error bytes the reader added to a failed result. */
    public byte[] o;
    /** The reader's serial (KSN). */
    public byte[] q;
    /** PIN block. */
    public byte[] s;
    /** Track data followed by 4 random bytes. */
    public byte[] u;
    /** IC card data (field 55). */
    public byte[] R;
    /** IC card sequence number. */
    public byte[] P;
}
