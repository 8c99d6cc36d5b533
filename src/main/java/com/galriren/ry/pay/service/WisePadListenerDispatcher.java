/*
 * Forwards the card reader controller's callbacks to every non-null listener in a shared set, so
 * several screens can follow one reader at the same time. The set is the one WisePadManager owns
 * and passes in at construction. Listeners that the manager adds or removes later are therefore
 * reached on the next callback, with no change here. onConnected and onDisconnected also update
 * WisePadManager's connected flag before they forward. The CAPK, EMV report, session and
 * PAN-confirm callbacks are received but never forwarded.
 */
package com.galriren.ry.pay.service;

import android.bluetooth.BluetoothDevice;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * 将WisePadController的回调分发给已注册的监听器.
 */
public class WisePadListenerDispatcher implements WisePadControllerListener {

	/**
	 * The set is held by reference, not copied. A null set would make every forwarding loop throw
	 * NullPointerException, so the constructor needs a real set.
	 */
	Set<WisePadControllerListener> listeners =null;
	public WisePadListenerDispatcher(Set<WisePadControllerListener> l) {
		listeners=l;
	}
	/**
	 * 等待刷卡/插卡的响应.
	 * 
	 * @param  checkCardMode 刷卡/插卡模式
	 */
	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		// Listeners are called one at a time in the set's iteration order, which HashSet does not
		// define, so no listener may rely on running before another. An exception thrown by one
		// listener stops delivery to the rest. The loop walks the live set, so a callback must not
		// add or remove listeners while it runs.
		for(WisePadControllerListener l: listeners){
			// Null entries are skipped. WisePadManager.addListener already refuses null, so this
			// guards only a set that was filled some other way.
			if(l != null)
				l.onWaitingForCard(checkCardMode);
		}
	}

	/**
	 * 等待再次打印或打印下一张的响应.
	 */
	@Override
	public void onWaitingReprintOrPrintNext() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onWaitingReprintOrPrintNext();
		}	
	}


	/**
	 * 返回搜索结果的响应.
	 * 
	 * @param foundDevices 搜索到的蓝牙设备list.  
	 */
	@Override
	public void onReturnScanResults(List<BluetoothDevice> foundDevices) {
		// Every listener receives the same list object. If one listener changes it, the listeners
		// after it see the change.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnScanResults(foundDevices);
		}
	}

	/**
	 * 搜索超时的响应.
	 */
	@Override
	public void onScanTimeout() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onScanTimeout();
		}
	}
	
	/**
	 * 搜索停止的响应.
	 */
	@Override
	public void onScanStopped() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onScanStopped();
		}
	}


	/**
	 * 设备连接状态的响应.
	 * 
	 * @param bluetoothDevice 连接的蓝牙设备.
	 */
	@Override
	public void onConnected(BluetoothDevice bluetoothDevice) {
		
		// The flag is set before forwarding. A listener that calls WisePadManager.isConnected from
		// onConnected therefore already gets true, as long as a reader address is saved.
		WisePadManager.getInstance().setConnected(true);
		
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onConnected(bluetoothDevice);
		}	
	}

	/**
	 * 设备断开连接的响应.
	 */
	@Override
	public void onDisconnected() {
		
		// The flag is cleared before forwarding, so a listener that checks isConnected inside
		// onDisconnected already sees false.
		WisePadManager.getInstance().setConnected(false);
		
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onDisconnected();
		}	
	}
	
	
	/**
	 * 检查卡的返回结果.
	 * 
	 * @param checkCardResult  返回的检查卡的结果.
	 * @param decodeData 卡数据.
	 */
	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// decodeData is one Hashtable handed to each listener in turn. A listener that removes or
		// changes entries changes what the listeners after it read.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnCheckCardResult(checkCardResult,decodeData);
		}
	}
	
	
	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnCancelCheckCardResult(isSuccess);
		}	
	}
	
	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String rtnJson) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnStartEmvResult(startEmvResult, rtnJson);
		}		
	}
	
	// 以下CAPK及EMV报告回调不分发
	@Override
	public void onReturnCAPKList(List<CAPK> capkList) {
	}
	
	
	
	@Override
	public void onReturnCAPKDetail(CAPK ck) {
	}


	
	@Override
	public void onReturnCAPKLocation(String rtnJson) {
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {
	}


	/**
	 * These report callbacks end here as well, so no registered listener ever receives
	 * onReturnEmvReportList or onReturnEmvReport.
	 */
	@Override
	public void onReturnEmvReportList(Hashtable<String, String> decodeData) {
	}

	
	@Override
	public void onReturnEmvReport(String rtnJson) {
	}


	/**
	 * 设备信息的返回结果.
	 * 
	 * @param decodeData 设备信息.
	 */
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnDeviceInfo(decodeData);
		}			
	}

	/**
	 * 返回EMV交易日志.
	 * 
	 * @param logs EMV日志.
	 */
	@Override
	public void onReturnEmvTransactionLog(String[] logs) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEmvTransactionLog(logs);
		}			
	}

	/**
	 * 返回EMV读写器日志.
	 * 
	 * @param logs EMV读写器日志.
	 */
	@Override
	public void onReturnEmvLoadLog(String[] logs) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEmvLoadLog(logs);
		}			
	}

	

	/**
	 * 交易结果的响应.
	 * 
	 * @param transactionResult 交易结果.
	 */
	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
		// The two onReturnTransactionResult overloads are forwarded separately. A listener
		// receives only the overload the controller calls, so handling just one of them can miss
		// results.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnTransactionResult(transactionResult);
		}					
	}
	
	
	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnTransactionResult(transactionResult,decodeData);
		}					
	}

	
	/**
	 * EMV批量数据的返回
	 * 
	 * @param tlv 批量数据.
	 */
	@Override
	public void onReturnBatchData(String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnBatchData(tlv);
		}					
	}
	
	/**
	 * EMV交易数据的返回
	 * 
	 * @param tlv 交易数据
	 */
	@Override
	public void onReturnTransactionLog(String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnTransactionLog(tlv);
		}					
	}

	
	
	@Override
	public void onReturnReversalData(String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnReversalData(tlv);
		}					
	}
	
	
	/**
	 * 金额确认结果的响应.
	 * 
	 * @param isSuccess True表示确认,false表示取消.
	 */
	@Override
	public void onReturnAmountConfirmResult(boolean isSuccess) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnAmountConfirmResult(isSuccess);
		}					
	}

	/**
	 * PIN输入结果的响应.
	 * 
	 * @param pinEntryResult PIN输入结果.
	 * @param decodeData PIN数据.
	 */
	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
		// The PIN result goes to every registered listener, not only the screen that asked for it.
		// Each listener has to tell for itself whether the result concerns it.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnPinEntryResult(pinEntryResult, decodeData);
		}					
	}

		
	@Override
	public void onReturnPrintResult(PrintResult printResult) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnPrintResult(printResult);
		}					
	}
	
	
	

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnAmount(data);
		}					
	}
	
	
	

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnUpdateTerminalSettingResult(status);
		}						
	}

	
	
	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnReadTerminalSettingResult(status, tlv);
		}						
	}
	
	
	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEnableInputAmountResult(isSuccess);
		}					
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnDisableInputAmountResult(isSuccess);
		}					
	}
	
	
	
	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
		}				
	}

	
	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEmvCardBalance(isSuccess, balance);
		}	
		
	}
	

	
	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEmvCardDataResult(isSuccess, tlv);
		}	
	}
	
	
	/**
	 * 接触卡的用户卡卡号的响应.
     * 
     * 
     * @param cardNumber 卡号.
     */
	@Override
	public void onReturnEmvCardNumber(String cardNumber) {
		// The contact card number is broadcast to every registered listener alike.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEmvCardNumber(cardNumber);
		}	
	}
	
	/**
	 * 获取刷卡的用户卡卡号.
     * 
     * 
     * @param cardNumber 卡号.
     */
	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
		// The swiped card number goes to all listeners together with the check-card result,
		// unchanged.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnMagStripeCardNumber(checkCardResult, cardNumber);
		}	
	}
	
	
	@Override
	public void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEncryptPinResult(decodeData);
		}	
	}
	

	/**
	 * 加密数据的响应.
	 * 
	 * @param isSuccess true为成功加密, false为失败.
	 * @param decodeData 加密结果数据.
	 */
	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
		// Encryption results and their data reach every listener. The same Hashtable is shared
		// among them.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnEncryptDataResult(isSuccess, decodeData);
		}		
	}
	
	
	/**
	 * 注入会话密钥的响应.
	 * 
	 * @param isSuccess 注入是否成功.
	 * @param decodeData 返回数据.
	 */
	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData) {
		
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnInjectSessionKeyResult(isSuccess, decodeData);
		}		
	}
	
	
	
	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> batchApduResult) {
		// The batch APDU results are a Hashtable keyed by Integer. The same instance is passed to
		// each listener.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnViposBatchExchangeApduResult(batchApduResult);
		}	
	}
	
	
	
	@Override
	public void onReturnViposExchangeApduResult(String apduResponse) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnViposExchangeApduResult(apduResponse);
		}	
	}
	
	
	
	
	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String tlv, String atr, int atrLength) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnPowerOnIccResult(isSuccess, tlv, atr, atrLength);
		}	
		
	}
	

	
	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnPowerOffIccResult(isSuccess);
		}	
	}
	
    
    @Override
    public void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onReturnApduResult(isSuccess, apduResponse, apduResponseLength);
		}	
    }
    
    
   
    @Override
  	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {
  		for(WisePadControllerListener l: listeners){
  			if(l != null)
  				l.onReturnApduResultWithPkcs7Padding(isSuccess, apduResponse);
  		}	
  	}
    
    
	/**
	 * This dispatcher holds no reference to the controller and sends nothing back to it. Any
	 * answer to this or the other onRequest callbacks must therefore come from a listener calling
	 * the controller.
	 */
	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestSelectApplication(appList);
		}	
	}
	
	
	
	@Override
	public void onRequestSetAmount() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestSetAmount();
		}	
	}

	/**
	 * 输入PIN的请求的响应.
	 */
	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource) {
		// Every listener receives the PIN entry request, so the listeners need to agree on which
		// one answers it.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestPinEntry(pinEntrySource);
		}	
	}

	
	@Override
	public void onRequestCheckServerConnectivity() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestCheckServerConnectivity();
		}	
	}
	
	

	/**
	 * The TLV string for online processing is passed unchanged to each listener, in the same set
	 * order as the other callbacks.
	 */
	@Override
	public void onRequestOnlineProcess(String tlv) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestOnlineProcess(tlv);
		}	
	}
	
	

	
	@Override
	public void onRequestTerminalTime() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestTerminalTime();
		}	
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestDisplayText(displayText);
		}			
	}
	
	@Override
	public void onRequestClearDisplay() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestClearDisplay();
		}	
	}
	
	
	
	@Override
	public void onRequestReferProcess(String rtnJson) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestReferProcess(rtnJson);
		}	
		
	}

	
	@Override
	public void onRequestAdviceProcess(String rtnJson) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestAdviceProcess(rtnJson);
		}	
		
	}

	
	@Override
	public void onRequestFinalConfirm() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestFinalConfirm();
		}	
	}

	@Override
	public void onRequestVerifyID(String reason) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestVerifyID(reason);
		}	
	}
	

	@Override
	public void onRequestInsertCard() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestInsertCard();
		}	
	}
	
	
	
	@Override
	public void onRequestPrintData(int index, boolean isReprint) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onRequestPrintData(index, isReprint);
		}	
	}
    
   
    @Override
  	public void onPrintDataCancelled() {
  		for(WisePadControllerListener l: listeners){
  			if(l != null)
  				l.onPrintDataCancelled();
  		}	
  	}


	
	@Override
	public void onPrintDataEnd() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onPrintDataEnd();
		}	
	}
	

	/**
	 * The session callbacks stop here, so listeners never receive onSessionInitialized or
	 * onSessionError.
	 */
	@Override
	public void onSessionInitialized() {
		
	}



	@Override
	public void onSessionError(SessionError sessionError, String tlv) {
		
	}
	
	
	/**
	 * PAN confirmation requests and results are also dropped, so no registered listener sees or
	 * answers onRequestPanConfirm.
	 */
	@Override
	public void onRequestPanConfirm() {
		
	}
	
	
	@Override
	public void onReturnPanConfirmResult(boolean isSuccess) {
		
	}
	


	//回调
    @Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onBatteryLow(batteryStatus);
		}	
		
	}

    //回调
	@Override
	public void onAudioDeviceNotFound() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onAudioDeviceNotFound();
		}	
	}

	//回调
	@Override
	public void onDevicePlugged() {
		// Plug and unplug events are forwarded but, unlike onConnected and onDisconnected, they
		// leave WisePadManager's connected flag unchanged.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onDevicePlugged();
		}	
		
	}
	
	//回调
	@Override
	public void onDeviceUnplugged() {
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onDeviceUnplugged();
		}	
		
	}
	
	//回调
	@Override
	public void onError(WisePadController.Error errorState, String tlv) {
		// Errors are forwarded without touching the connected flag, so an error leaves isConnected
		// as it was.
		for(WisePadControllerListener l: listeners){
			if(l != null)
				l.onError(errorState,tlv);
		}	
		
	}

}
