/*
 * Wraps a ConnectionListener. startPolling runs a background thread that calls onConnect with the
 * given address over and over, and the nested listener only writes to the log.
 */
package com.landicorp.com.testconfig;

import com.landicorp.com.log.Logger;

public class ConnectionNotifier {
	ConnectionListener listener;
	private final static String emptyText = "";

	public ConnectionNotifier(ConnectionListener l) {
		listener = l;
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void startPolling(final String address) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				while(true){
					listener.onConnect(address);
				}
			}
		}.start();
	}

	static class LogConnectionListener implements ConnectionListener {

		@Override
		public void onConnect(String address) {
			// Both callbacks ignore the address and log a fixed message.
			Logger.log(emptyText, "connect");
		}

		@Override
		public void onDisconnect(String address) {
			Logger.log(emptyText, "disConnect");
		}

	}

	public static void init(){

	}
}
