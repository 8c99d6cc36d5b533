/*
 * Stand-in for the Landi mPOS reader SDK's listener of a chip (PBOC) transaction's end.
 */
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

public interface PBOCStartListener {

    void onError(int errorCode, String message);

    void onPBOCStartSuccess(StartPBOCResult result);
}
