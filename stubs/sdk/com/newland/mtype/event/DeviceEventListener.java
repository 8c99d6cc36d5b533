/*
 * Stand-in for the Newland reader SDK's event listener. An event is delivered on the listener's
 * UI handler, or on the main looper when it gives none, with that handler as second argument.
 */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {

    void onEvent(T event, Handler handler);

    Handler getUIHandler();
}
