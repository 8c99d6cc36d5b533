/*
 * Stand-in for the Newland ME11 reader's card-read result: the module that read the card, the
 * tracks (the simulated card carries track 2 only), and the random number the reader drew.
 */
package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;

public class ME11SwipResult extends SwipResult {

    private final ModuleType[] readModels;
    private final byte[] extInfo;

    public ME11SwipResult(ModuleType[] readModels, Account account, byte[] secondTrackData, byte[] extInfo,
            byte[] ksn) {
        super(account, secondTrackData, ksn);
        this.readModels = readModels;
        this.extInfo = extInfo;
    }

    public ModuleType[] getReadModels() {
        return readModels;
    }

    public byte[] getFirstTrackData() {
        return null;
    }

    public byte[] getThirdTrackData() {
        return null;
    }

    public byte[] getExtInfo() {
        return extInfo;
    }
}
