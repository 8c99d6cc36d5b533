/*
 * Drives the Android Wi-Fi radio and its saved network list through WifiManager and
 * ConnectivityManager, turning asynchronous changes into blocking calls that poll for up to two
 * minutes. connect drops any current connection and waits for it to end, deletes saved entries
 * with the same SSID, then builds an open, WEP or WPA-PSK configuration, adds and enables it, and
 * saves the list. scan caches the scan and saved-network lists that the two getters return until
 * the next scan. The static waiting flag is shared by all instances, so cancelWait ends a wait
 * started by any of them.
 */
package com.landicorp.com.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.landicorp.com.log.Logger;
import com.landicorp.com.util.Delay;

import java.util.List;

public class WifiHelper {
	private static final String TAG = "acme_tag_andcomlib_Wifi";
	/**
	 * Limit used by both waitForState and setWifiEnabled: 120000 ms, that is two minutes.
	 */
	private static final int TIMEOUT_MS = 120000;
	WifiManager wifiManager;
	private List<ScanResult> scanResults;
	private List<WifiConfiguration> configuredNetworks;
	
	Context context;
	public WifiHelper(Context context){
		this.context = context;
		wifiManager = getWifiManager();
	}
	
	/**
	 * Set to true when waitForState starts and cleared by cancelWait; once the loop sees it false,
	 * the wait returns false.
	 */
	private static boolean waiting = false;
	public static void cancelWait(){
		waiting = false;
	}
	
	private WifiManager getWifiManager(){
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	public int getWifiState(){
		int state = wifiManager.getWifiState();
		Logger.log(TAG, "getWifiState : "+state);
		return state;
	}
	
	
	public boolean isWifiNetworkAvailable(Context context) {  
	    if (context != null) {  
	    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    	NetworkInfo wifiNI = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
	    	if (wifiNI != null) {  
	    		return wifiNI.isAvailable();  
	    	}
	    }  
	    return false;  
	  } 
	
	public NetworkInfo.State getWifiConnectState(){
		ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State networkState = networkInfo.getState();
		Logger.log(TAG, "getWifiConnectState : "+ networkState);
		return networkState;
	}
	
	public String getSsid(){
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}
	
	/**
	 * Polls the Wi-Fi connection state every 100 ms until it equals networkState, returning true,
	 * or until two minutes pass or cancelWait is called, returning false. It blocks the calling
	 * thread for that whole time.
	 */
	public boolean waitForState(State networkState){
		long startTime = System.currentTimeMillis();
		boolean waitok = false;
		boolean result = false;
		waiting = true;
		Logger.log(TAG, "judge wifi state "+ networkState);
		while(true){
			long now = System.currentTimeMillis();
			if(now - startTime >TIMEOUT_MS || !waiting){
				 waitok = false;
				break;
			}
			State state = getWifiConnectState();
			if(state == networkState){
				waitok = true;
				break;
			}else{
				Delay.pause(100);
			}
		}
		if(waitok){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Requests the change only when the radio is in the opposite state, then polls every 500 ms
	 * for WIFI_STATE_ENABLED or WIFI_STATE_DISABLED, so intermediate states such as enabling keep
	 * the loop going. Returns false if the request is refused or the target state is not reached
	 * within two minutes.
	 */
	public boolean setWifiEnabled(boolean enabled){
		boolean ok = true;
		if(wifiManager.isWifiEnabled()== !enabled){
			ok = wifiManager.setWifiEnabled(enabled);
		}
		if(ok){
			long startTime = System.currentTimeMillis();
			while(true){
				long now = System.currentTimeMillis();
				if(now - startTime >=TIMEOUT_MS){
					ok = false;
					break;
				}else{
					int state = wifiManager.getWifiState();
					if(enabled){
						if(state == WifiManager.WIFI_STATE_ENABLED){
							break;
						}else{
							Delay.pause(500);
						}
					}else{
						if(state != WifiManager.WIFI_STATE_DISABLED){
							Delay.pause(500);
						}else{
							break;
						}
					}
				}
			}
		}
		Logger.log(TAG, "set wifi "+ (enabled? "Enable:": "Disable:")+ok);
		return ok;
	}
	
	public boolean isWifiEnabled(){
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * The id returned by addNetwork is written back into the configuration and updated so the
	 * stored entry carries it. enableNetwork with true also disables the other saved networks, and
	 * saveConfiguration persists the list. A null configuration returns false without touching the
	 * list.
	 */
	private boolean addAndEnableNetwork(WifiConfiguration configure){
		boolean ok = false;
		if(configure != null){
			int netID = wifiManager.addNetwork(configure);
			Logger.log(TAG, "addNetwork return netId = "+ netID);
			ok = wifiManager.enableNetwork(netID, true);
			configure.networkId = netID;
			wifiManager.updateNetwork(configure);
			Logger.log(TAG, "enableNetwork = "+ ok);
			wifiManager.saveConfiguration();
		}
		
		return ok;
	}
	
	public boolean connectScanResult(ScanResult result,String password){
		return connect(result.SSID,password,getSecurityType(result));
	}
	
	// wifiSecurityType: 1 = WEP, 2 = WPA/PSK, others build no configuration
	public boolean connect(String SSID,String password, int wifiSecurityType){
		Logger.log(TAG, "wifiConnect SSID:"+SSID+"; password:***; security:"+wifiSecurityType);
		boolean connectok = false;
		
		if(getWifiConnectState()== State.CONNECTED){
			if(wifiManager.disconnect()){
				connectok = waitForState(State.DISCONNECTED);
			}else{
				connectok = true;
			}
		}else{
			connectok = true;
		}
		if(connectok){
			if(!removeNetworksBySsid(SSID)){
				connectok = false;
			}
		}
		if(connectok){
			WifiConfiguration configure = null;
			// An empty password selects an open network, whatever wifiSecurityType says.
			if(password.equals("")){
		    	configure = buildOpenConfiguration(SSID);
			}else{
				switch(wifiSecurityType){
				case 1:
					configure = buildWepConfiguration(SSID, password);
					break;
				case 2:
					configure = buildWpaConfiguration(SSID, password);
					break;
				default:
					break;
				}
			}
			connectok = addAndEnableNetwork(configure);
		}
		return connectok;
	}
	
	private WifiConfiguration buildWepConfiguration(String SSID,String password){
		WifiConfiguration configuration = new WifiConfiguration();
	    // WifiConfiguration takes plain-text SSIDs and keys wrapped in double quotes;
	    // removeNetworksBySsid uses the same quoting to match saved entries.
	    configuration.SSID = "\"" + SSID + "\"";
	    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    	configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		// Both open and shared-key authentication are allowed, and the key goes in the first WEP
		// key slot.
		configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		configuration.wepKeys[0] = "\"" + password + "\""; 
	    return configuration;
	}
	private WifiConfiguration buildWpaConfiguration(String SSID, String password){
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.SSID = "\"" + SSID + "\"";  
		configuration.preSharedKey = "\""+ password +"\"";
		configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    return configuration;
	}
	private WifiConfiguration buildOpenConfiguration(String SSID){
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.SSID = "\"" + SSID + "\"";  
		configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return configuration;
	}
	public boolean removeNetwork(int netId){
		Logger.log(TAG, "removeNetwork "+ netId);
		boolean ok = wifiManager.removeNetwork(netId);
		wifiManager.saveConfiguration();
		return ok;
	}
	public boolean removeCurrentNetwork(){
		boolean ok = removeNetwork(getCurrentNetworkId());
		Logger.log(TAG, "removeCurrentNetwork "+ ok);
		return ok;
	}
	public boolean disableNetwork(int netId){
		boolean ok  = false;
		ok = wifiManager.disableNetwork(netId);
		Logger.log(TAG, "disableNetwork :" + ok);
		// The disable result is only logged; the method returns whether the disconnect request
		// succeeded.
		ok = wifiManager.disconnect();
		Logger.log(TAG, "disconnectWifi:" + ok);
		return ok;
	}
	public int getCurrentNetworkId(){
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getNetworkId();
	}
	public boolean disconnectCurrentNetwork(){
		boolean ok = true;
		if(getWifiConnectState() == State.CONNECTED){
			ok = disableNetwork(getCurrentNetworkId());
		}
		return ok;
	}
	/**
	 * startScan only requests a scan, so the lists read straight after it may still hold results
	 * from an earlier scan.
	 */
	public boolean scan(){
		boolean ok = wifiManager.startScan();
		scanResults= wifiManager.getScanResults();
		configuredNetworks = wifiManager.getConfiguredNetworks();
			
		return ok;
	}

	public List<ScanResult> getScanResults(){
		return scanResults;
	}
	public List<WifiConfiguration> getConfiguredNetworks(){
		return configuredNetworks;
	}
	
	// 0 = open, 1 = WEP, 2 = WPA/PSK, 3 = EAP
	public int getSecurityType(ScanResult result){
			// Checks run in this order, so capabilities listing both WEP and PSK count as WEP, and
			// PSK wins over EAP; for example "[WPA2-PSK-CCMP][ESS]" gives 2.
			int securityType = 0;
			if(result.capabilities.contains("WEP")){
				securityType = 1;
			}else if(result.capabilities.contains("PSK")){
				securityType = 2;
			}else if(result.capabilities.contains("EAP")){
				securityType = 3;
			}
			Logger.log(TAG, "ScanResult SSID "+result.SSID+"security "+securityType);
			return securityType;
		}
	
		public int getRssi2(){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int lev = wifiInfo.getRssi();
			return lev;
		}
		public int getSignalLevel(){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int lev = wifiInfo.getRssi();
			// Maps the RSSI in dBm to one of 5 levels, 0 through 4.
			lev = WifiManager.calculateSignalLevel(lev, 5);
			Logger.log(TAG, "Lev = "+lev);
			return  lev;
		}
		
		/**
		 * Removes every saved entry whose quoted SSID matches, stopping at the first failed
		 * removal; returns true when nothing matches.
		 */
		public boolean removeNetworksBySsid(String ssid){
			boolean result = true;
			List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
			String formatedSsid = "\""+ssid+"\"";
			for(WifiConfiguration configuration : networks){
				if(configuration.SSID.equals(formatedSsid)){
					result = removeNetwork(configuration.networkId);
					if(!result){
						break;
					}
				}
			}
			return result;
		}
		/**
		 * Same loop without the SSID test, so it returns true when the saved list is empty.
		 */
		public boolean removeAllNetworks(){
			boolean result = true;
			List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
			for(WifiConfiguration configuration : networks){
				result = removeNetwork(configuration.networkId);
				if(!result){
					break;
				}
			}
			return result;
		}
		 
		public WifiInfo getConnectionInfo(){
			return wifiManager.getConnectionInfo();
		}

		/**打印已经保存的网络信息
		 */
		public void logConfiguredNetworks(){
			List<WifiConfiguration> configuredNetworks =
					wifiManager.getConfiguredNetworks();

			for(int i=0;i<configuredNetworks.size();i++){
				Logger.log(TAG, "netId:" + configuredNetworks.get(i).networkId);
				Logger.log(TAG, configuredNetworks.get(i).SSID);
			}
		}
		
}
