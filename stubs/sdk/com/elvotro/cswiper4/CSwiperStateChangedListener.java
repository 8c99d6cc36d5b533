/*
 * Stand-in for the Elvotro audio reader SDK's CSwiperStateChangedListener (com.elvotro.cswiper4):
 * the reader's events, under the SDK's one-letter names.
 */
package com.elvotro.cswiper4;

public interface CSwiperStateChangedListener {

    /** The card was swiped. */
    void a();

    /** The operation was interrupted. */
    void b();

    /** The reader timed out. */
    void c();

    /** The reader is working, please wait. */
    void d();

    /** The reader waits for a swipe or a chip (swipe command). */
    void e();

    /** The reader waits for a swipe or a chip (transaction command). */
    void f();

    /** The reader was plugged in. */
    void g();

    /** The reader was unplugged. */
    void h();

    /** A chip card was inserted. */
    void i();

    void a(int code, String message);

    void a(f decodeResult);

    /** The card data. */
    void a(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
            int track3Length, String randomNumber, String maskedPan, String cardNumber,
            String expiryDate, String cardHolderName, String pinBlock, int cardType,
            byte[] icSerial, byte[] icData);
}
