/*
 * Stand-in for the Elvotro reader SDK's CommunicationListener (com.elvotro.protol.android): the
 * reader's events during a command. The app implements it under the SDK's one-letter names; the
 * readable BluetoothCommunicator calls the same events by their long names, which lead to them.
 */
package com.elvotro.protol.android;

public interface CommunicationListener {

    /** The reader gave no answer in time. */
    void a();

    /** An error, with its code and text. */
    void a(int code, String message);

    /** A message or the result of a command. */
    void a(String message);

    /** The reader waits for the PIN. */
    void b();

    /** The reader waits for a card. */
    void c();

    /** A card was read. */
    void d();

    default void onTimeout() {
        a();
    }

    default void onError(int code, String message) {
        a(code, message);
    }

    default void onMessage(String message) {
        a(message);
    }

    default void onWaitingForPin() {
        b();
    }

    default void onWaitingForCard() {
        c();
    }

    default void onCardRead() {
        d();
    }
}
