/*
 * Runnable that opens the reader for the controller's amount and classifies the card via
 * dealOpenDevice. It runs the matching read into controller.resMap: track data for 1, IC
 * transaction for 2, inserted-card transaction for 3. It then posts 1022, 1026 or 1070 for
 * ControllerHandler to deliver.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.util.DCCharUtils;

class StartSwiperTask implements Runnable {
	final CDCSwiperController controller;
	final long timeout;

	StartSwiperTask(CDCSwiperController controller, long timeout) {
		this.controller = controller;
		this.timeout = timeout;
	}

	public void run() {
		// Cleared first so an earlier card type does not linger; ControllerHandler sets it again
		// once card info is built.
		controller.m_cardType = '\0';

		try {
			if (controller.m_blueManager != null) {
				// The long timeout is narrowed to int.
				controller.resMap = controller.m_blueManager.openDevice(controller.m_amount,'\3', (int) timeout);
				DCCharUtils.showLogD("CDCSwiperController", "startCSwiper end......");
				int cardtype = controller.dealOpenDevice( controller.resMap);
				// Any other card type posts no message.
				if (cardtype == 1) {// 读卡信息
					controller.resMap = controller.m_blueManager.readTrackData();
					controller.mHandler.sendEmptyMessage(1022);
				} else if (cardtype == 2) {
					controller.resMap = controller.m_blueManager.startIcCardTrans(controller.m_transType,controller.m_amount);
					controller.mHandler.sendEmptyMessage(1026);
				} else if (cardtype == 3) {
					controller.resMap = controller.m_blueManager.startInsertedCardTrans(controller.m_transType,controller.m_amount);
					controller.mHandler.sendEmptyMessage(1070);
				}
			} else {
				DCCharUtils.showLogE("CDCSwiperController", "startCSwiper... m_blueManager is null");
			}
		} finally {
			// Runs even when the manager is null or a call throws, so isTransfering is false once
			// this task ends.
			controller.isTransfering = false;
		}
	}
}
