/*
 * Extends the EMV controller listener with a callback for a finished swipe that carries the
 * result, amount and seconds, and with a cancellation callback.
 */
package com.galriren.ry.pay.posutils;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

public interface TransferListener extends EmvControllerListener {
	void onCardSwiped(SwipResult swipResult, BigDecimal amount,
			int secondsElapsed);

	/**
	 * 当交易取消时回调此方法
	 * 
	 */
	void onCancelled();
}
