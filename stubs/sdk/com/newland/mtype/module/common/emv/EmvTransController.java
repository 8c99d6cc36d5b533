/*
 * Stand-in for the Newland reader SDK's EMV transaction controller. The simulated chip card asks
 * to go online at once; the app's second issuance ("00" approves) or cancelEmv ends the
 * transaction with onEmvFinished. Callbacks run on the main looper; one that throws ends the
 * transaction with onError.
 */
package com.newland.mtype.module.common.emv;

import android.os.Handler;
import android.os.Looper;

public class EmvTransController {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EmvControllerListener listener;
    private final EmvTransInfo info;
    private boolean finished;

    public EmvTransController(EmvControllerListener listener, EmvTransInfo info) {
        this.listener = listener;
        this.info = info;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinished()) {
                    return;
                }
                try {
                    listener.onRequestOnline(EmvTransController.this, info);
                } catch (Exception e) {
                    if (end()) {
                        listener.onError(EmvTransController.this, e);
                    }
                }
            }
        });
    }

    public void secondIssuance(SecondIssuanceRequest request) {
        finish("00".equals(request.authorisationResponseCode));
    }

    public void cancelEmv() {
        finish(false);
    }

    private void finish(final boolean success) {
        if (!end()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEmvFinished(success, info);
                } catch (Exception e) {
                    listener.onError(EmvTransController.this, e);
                }
            }
        });
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    /** Marks the transaction finished; false when it already was. */
    private synchronized boolean end() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }
}
