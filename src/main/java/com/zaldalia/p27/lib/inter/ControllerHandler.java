package com.zaldalia.p27.lib.inter;

import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.util.DCCharUtils;

class ControllerHandler extends Handler {

    final CDCSwiperController controller;

    ControllerHandler(CDCSwiperController controller) {
        this.controller = controller;
    }

    public void handleMessage(Message msg) {
        controller.isTransfering = false;
        switch (msg.what) {
            case 1001:
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDeviceConnected();
                }
                break;
            case 1002:
                controller.isTransfering = false;
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDeviceConnectedFailed();
                }
                break;
            case 1003:
                controller.isTransfering = false;
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onWaitingForDevice();
                }
                break;
            case 1004:
                controller.isTransfering = false;
                DCCharUtils.showLogD("CDCSwiperController", "DcConstant.STATE_DISCONNECTED");
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDeviceDisconnected();
                }
                break;
            case 1022:
                controller.isTransfering = false;
                controller.cardInfos = controller.getTrackInfoTLV(controller.resMap);
                if (controller.cardInfos != null) {
                    controller.m_cardType = '\u0001';
                    controller.cardInfos.put("ICCARDFLAG", "00");
                    if (controller.m_swiperControllerListener != null) {
                        controller.m_swiperControllerListener.onReturnCardInfo(controller.cardInfos);
                    }
                }
                break;
            case 1026:
                controller.isTransfering = false;
                controller.cardInfos = controller.dealPBOCTransTLV(controller.resMap);
                if (controller.cardInfos != null) {
                    controller.m_cardType = '\u0002';
                    controller.cardInfos.put("ICCARDFLAG", "01");
                    if (controller.m_swiperControllerListener != null) {
                        controller.m_swiperControllerListener.onReturnCardInfo(controller.cardInfos);
                    }
                }
                break;
            case 1032:
                controller.isTransfering = false;
                controller.dealPinBlockForListener(controller.resMap);
                break;
            case 1069:
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onNeedInsertICCard();
                }
                break;
            case 1067:
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDetectedCard();
                }
                break;
            case 1063:
                DCCharUtils.showLogD("CDCSwiperController", "DcConstant.STATE_SCAN_SUCCESS");
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDeviceListRefresh(controller.list);
                }
                break;
            case 1064:
                DCCharUtils.showLogD("CDCSwiperController", "DcConstant.STATE_SCAN_OVER");
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onDeviceScanStopped();
                }
                break;
            case 1068:
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onTimeout();
                }
                break;
            case 1071:
                if (controller.m_swiperControllerListener != null) {
                    controller.m_swiperControllerListener.onPressCancleKey();
                }
                break;
            case 1070:
                controller.isTransfering = false;
                controller.cardInfos = controller.dealPBOCTransTLV(controller.resMap);
                if (controller.cardInfos != null) {
                    controller.m_cardType = '\u0003';
                    controller.cardInfos.put("ICCARDFLAG", "02");
                    if (controller.m_swiperControllerListener != null) {
                        controller.m_swiperControllerListener.onReturnCardInfo(controller.cardInfos);
                    }
                }
                break;
            default:
                break;
        }
    }
}
