/*
 * Callback pair told of a connect or disconnect for an address.
 */
package com.landicorp.com.testconfig;

public interface ConnectionListener {
	void onConnect(String address);
	
	void onDisconnect(String address);
}
