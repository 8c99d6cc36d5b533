/*
 * Marker interface that adds nothing to the EMV controller listener it extends.
 */
package com.galriren.ry.pay.newland;

import com.newland.mtype.module.common.emv.EmvControllerListener;

public interface TransferListener extends EmvControllerListener{
}
