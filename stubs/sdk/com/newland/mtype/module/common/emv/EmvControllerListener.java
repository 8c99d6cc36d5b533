/*
 * Stand-in for the Newland reader SDK's EMV listener. The simulated chip card always goes
 * online: onRequestOnline, then onEmvFinished; onError when a callback throws.
 */
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

    void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;

    void onError(EmvTransController controller, Exception e);

    void onFallback(EmvTransInfo info) throws Exception;

    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;
}
