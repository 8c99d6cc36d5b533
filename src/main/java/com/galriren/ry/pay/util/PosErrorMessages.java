/*
 * Maps error enums from two card-reader SDKs, QPOSService and EmvSwipeController, to Chinese user
 * messages through chains of identity comparisons. Any value not listed, null included, falls to
 * "Unknown-Description".
 */
package com.galriren.ry.pay.util;

import com.bbpos.emvswipe.EmvSwipeController;
import com.dspread.xpos.QPOSService;

public class PosErrorMessages {
	/**
	 * Covers fourteen QPOSService errors, including MAC_ERROR and CMD_TIMEOUT, which the
	 * EmvSwipeController overload has no branch for.
	 */
	public static String emvErrorMessage(QPOSService.Error checkError) {
		if (checkError == QPOSService.Error.CMD_NOT_AVAILABLE) {
			return "命令不可用";
		} else if (checkError == QPOSService.Error.TIMEOUT) {
			return "装置没有回复";
		} else if (checkError == QPOSService.Error.DEVICE_RESET) {
			return "装置已重置";
		} else if (checkError == QPOSService.Error.UNKNOWN) {
			return "未知错误";
		} else if (checkError == QPOSService.Error.DEVICE_BUSY) {
			return "装置忙";
		} else if (checkError == QPOSService.Error.INPUT_OUT_OF_RANGE) {
			return "超出范围的输入";
		} else if (checkError == QPOSService.Error.INPUT_INVALID_FORMAT) {
			return "输入格式错误";
		} else if (checkError == QPOSService.Error.INPUT_ZERO_VALUES) {
			return "输入必须非零";
		} else if (checkError == QPOSService.Error.INPUT_INVALID) {
			return "输入无效";
		} else if (checkError == QPOSService.Error.CASHBACK_NOT_SUPPORTED) {
			return "不支持提款";
		} else if (checkError == QPOSService.Error.CRC_ERROR) {
			return "CRC错误";
		} else if (checkError == QPOSService.Error.COMM_ERROR) {
			return "通讯错误";
		} else if (checkError == QPOSService.Error.MAC_ERROR) {
			return "MAC错误";
		} else if (checkError == QPOSService.Error.CMD_TIMEOUT) {
			return "操作超时";
		} else {
			// This fallback is English, unlike every mapped message, and both overloads use the
			// same text.
			return "Unknown-Description";
		}
	}

	/**
	 * Covers twelve EmvSwipeController errors. Some wording differs from the QPOSService overload:
	 * TIMEOUT says the reader may be low on battery, and DEVICE_BUSY asks the user to wait.
	 */
	public static String emvErrorMessage(EmvSwipeController.Error checkError) {
		String message = null;
		if (checkError == EmvSwipeController.Error.TIMEOUT) {
			message = "装置未响应,可能是电量不够了！";
		} else if (checkError == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
			message = "命令不可用";
		} else if (checkError == EmvSwipeController.Error.DEVICE_RESET) {
			message = "装置已重置";
		} else if (checkError == EmvSwipeController.Error.UNKNOWN) {
			message = "未知错误";
		} else if (checkError == EmvSwipeController.Error.DEVICE_BUSY) {
			message = "加载中请稍后";
		} else if (checkError == EmvSwipeController.Error.INPUT_OUT_OF_RANGE) {
			message = "超出范围的输入";
		} else if (checkError == EmvSwipeController.Error.INPUT_INVALID_FORMAT) {
			message = "输入格式无效";
		} else if (checkError == EmvSwipeController.Error.INPUT_ZERO_VALUES) {
			message = "输入是零值";
		} else if (checkError == EmvSwipeController.Error.INPUT_INVALID) {
			message = "输入无效";
		} else if (checkError == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED) {
			message = "不支持提款";
		} else if (checkError == EmvSwipeController.Error.CRC_ERROR) {
			message = "CRC错误";
		} else if (checkError == EmvSwipeController.Error.COMM_ERROR) {
			message = "通信错误";
		} else {
			message = "Unknown-Description";
		}
		return message;
	}
}
