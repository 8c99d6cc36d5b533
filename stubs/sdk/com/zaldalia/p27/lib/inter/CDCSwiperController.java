/*
 * Stand-in for the DC reader SDK's controller CDCSwiperController (com.zaldalia.p27.lib.inter),
 * which DCSwiper hands every call to. It runs the SDK's own StartSwiperTask and PinBlockTask on
 * worker threads over BlueManager (the simulated reader), and its ControllerHandler (on the main
 * looper) turns the results into listener events: scanning, device list, scan stopped; connected;
 * device info; waiting for a card, card detected, card info; PIN block.
 */
package com.zaldalia.p27.lib.inter;

import android.app.Application;
import android.os.Handler;

import com.zaldalia.p27.lib.blue.BlueManager;
import com.zaldalia.p27.lib.blue.TlvBuilder;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDCSwiperController {

    /** Error code of a PIN request without a card read before it. */
    private static final int ERROR_NO_CARD = 2;
    private static final String[] CARD_FIELDS = {"CARDNUMBER", "TRACK2LENGTH", "TRACK2",
            "TRACK3LENGTH", "TRACK3", "NEEDPIN", "EXPIRED", "RANDOM"};

    DCSwiperControllerListener m_swiperControllerListener;
    boolean isTransfering;
    Map<String, String> resMap;
    Map<String, String> cardInfos;
    char m_cardType;
    String m_amount;
    Object m_transType;
    List<DcBleDevice> list = new ArrayList<DcBleDevice>();
    final Handler mHandler;
    final BlueManager m_blueManager;

    public CDCSwiperController(Application application) {
        mHandler = new ControllerHandler(this);
        m_blueManager = new BlueManager(application, new BlueManager.StateListener() {
            @Override
            public void onScanStateChanged(int state, DcBleDevice device) {
                if (state == BlueManager.SCAN_FOUND) {
                    list = new ArrayList<DcBleDevice>(m_blueManager.deviceList);
                    mHandler.sendEmptyMessage(1063);
                } else {
                    mHandler.sendEmptyMessage(1064);
                }
            }

            @Override
            public void onConnectStateChanged(int state, DcBleDevice device) {
                if (state == BlueManager.CONNECTED) {
                    mHandler.sendEmptyMessage(1001);
                } else if (state == BlueManager.CONNECT_FAILED) {
                    mHandler.sendEmptyMessage(1002);
                } else {
                    mHandler.sendEmptyMessage(1004);
                }
            }
        });
    }

    public void setM_swiperControllerListener(DCSwiperControllerListener listener) {
        m_swiperControllerListener = listener;
    }

    public void startScan(String[] filterUuids, long timeoutSeconds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_swiperControllerListener != null) {
                    m_swiperControllerListener.onDeviceScanning();
                }
            }
        });
        m_blueManager.startScan(filterUuids, timeoutSeconds);
    }

    public void stopScan() {
        m_blueManager.stopScan();
    }

    public void connectDevice(String address, long timeoutSeconds) {
        m_blueManager.connect(address, timeoutSeconds);
    }

    public void disconnectDevice() {
        m_blueManager.disconnect();
    }

    public boolean isConnected() {
        return m_blueManager.isConnected();
    }

    public boolean isTransfering() {
        return isTransfering;
    }

    public DcBleDevice getConnectDevice() {
        return m_blueManager.isConnected() ? m_blueManager.getConnectedDevice() : null;
    }

    public int getBatteryStatus() {
        return m_blueManager.getBatteryLevel();
    }

    /** Reports TERMINALSN and KSN, or that it waits for a reader. */
    public void getDeviceInfo() {
        if (!isConnected()) {
            mHandler.sendEmptyMessage(1003);
            return;
        }
        final Map<String, String> info = m_blueManager.getDeviceInfo();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_swiperControllerListener != null) {
                    m_swiperControllerListener.onReturnDeviceInfo(info);
                }
            }
        });
    }

    public boolean importMainKey(String key) {
        return isConnected() && m_blueManager.loadMainKey(key);
    }

    public boolean importWorkingKey(String encryptPinKey, String encryptTrkKey, String macKey) {
        return isConnected() && m_blueManager.loadWorkingKey(encryptPinKey);
    }

    /** Parameter 1 is the transaction type the reader's card commands are given. */
    public void setSwiperParameters(int parameterType, Object value) {
        if (parameterType == 1) {
            m_transType = value;
        }
    }

    public void startSwiper(String amount, long timeoutSeconds) {
        if (!isConnected()) {
            mHandler.sendEmptyMessage(1003);
            return;
        }
        m_amount = amount;
        isTransfering = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_swiperControllerListener != null) {
                    m_swiperControllerListener.onWaitingForCardSwipe();
                }
            }
        });
        new Thread(new StartSwiperTask(this, timeoutSeconds)).start();
    }

    public void getPinBlock(int timeoutSeconds) {
        if (!isConnected()) {
            mHandler.sendEmptyMessage(1003);
            return;
        }
        isTransfering = true;
        new Thread(new PinBlockTask(this, timeoutSeconds)).start();
    }

    public String encryptPin(String pin) {
        return m_blueManager.encryptPin(pin);
    }

    /** The simulated reader computes no MAC. */
    public String calcMac(String data) {
        return null;
    }

    public void cancelTrans() {
        isTransfering = false;
    }

    public void resetSwiperController() {
        isTransfering = false;
        m_blueManager.release();
    }

    /** The card type of the reader's answer to a card wait: 1 swiped, 2 chip; 0 none. */
    int dealOpenDevice(Map<String, String> answer) {
        String cardType = answer == null ? null : answer.get("CARDTYPE");
        if (cardType == null) {
            mHandler.sendEmptyMessage(1068);
            return 0;
        }
        mHandler.sendEmptyMessage(1067);
        return Integer.parseInt(cardType);
    }

    /** The card info of a swiped card's answer. */
    Map<String, String> getTrackInfoTLV(Map<String, String> answer) {
        if (answer == null) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        for (String field : CARD_FIELDS) {
            info.put(field, answer.get(field));
        }
        info.put("ICDATA", "");
        info.put("CRDSQN", "");
        return info;
    }

    /** The card info of a chip transaction's answer, with its EMV tags as field 55. */
    Map<String, String> dealPBOCTransTLV(Map<String, String> answer) {
        Map<String, String> info = getTrackInfoTLV(answer);
        if (info != null) {
            info.put("ICDATA", TlvBuilder.buildTlvData(answer, 2));
            info.put("CRDSQN", answer.get("5F34"));
        }
        return info;
    }

    void dealPinBlockForListener(Map<String, String> answer) {
        if (m_swiperControllerListener == null) {
            return;
        }
        String pinBlock = answer == null ? null : answer.get("PINBLOCK");
        if (pinBlock != null) {
            m_swiperControllerListener.onReturnPinBlock(pinBlock);
        } else {
            m_swiperControllerListener.onError(ERROR_NO_CARD);
        }
    }
}
