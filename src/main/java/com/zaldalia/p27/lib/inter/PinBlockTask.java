/*
 * Runnable that asks the controller's BlueManager for a PIN block. It uses the controller's
 * current card type, transaction type and amount plus the given pin mode, then stores the result
 * in controller.resMap. It posts message 1032, which ControllerHandler handles by clearing
 * isTransfering and calling dealPinBlockForListener.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.util.DCCharUtils;

class PinBlockTask implements Runnable {
	final CDCSwiperController controller;
	final int pinMode;

	PinBlockTask(CDCSwiperController controller, int pinMode) {
		this.controller = controller;
		this.pinMode = pinMode;
	}

	public void run() {
		if (controller.m_blueManager != null) {
			controller.resMap = controller.m_blueManager.getPinBlock(controller.m_cardType,controller.m_transType, controller.m_amount, pinMode);
			controller.mHandler.sendEmptyMessage(1032);
		} else {
			DCCharUtils.showLogE("CDCSwiperController", "startCSwiper... m_blueManager is null");
		}
	}
}
