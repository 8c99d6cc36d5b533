/*
 * Wraps blocking java.net socket calls for a TCP client and server so callers get null, false or
 * -1 instead of exceptions, with the stack trace printed on failure. A client gets a Socket from
 * connect, or a server creates a ServerSocket and takes a Socket from accept. That Socket is then
 * passed to send, receive or receiveExact and finally to close. The helper keeps no per-connection
 * state, so the caller owns every socket it is given and must close it.
 */
package com.landicorp.com.net;

import com.landicorp.com.log.Logger;
import com.landicorp.com.util.Delay;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpSocketHelper {
		private static final String TAG = "acme_tag_andcomlib_Tcp";
		
		/**
		 * Returns a connected socket, or null when the address cannot be reached within
		 * timeOutMsec milliseconds or any other exception occurs.
		 */
		public Socket connect(String ip, int port, int timeOutMsec){
			Socket socket = new Socket();
			SocketAddress remoteAddress = new InetSocketAddress(ip, port);
			try {
				socket.connect(remoteAddress, timeOutMsec);
			} catch (Exception e) {
				e.printStackTrace();
				socket = null;
			}
			Logger.log(TAG, "connect ip:"+ip+" port:"+port+(socket == null ? " error":" success"));
			return socket;
		}
		
		public boolean close(Socket socket){
			boolean closeok = true;
			if(socket != null){
				try {
					socket.close();
				} catch (Exception e) {
					closeok = false;
					e.printStackTrace();
				}
				Logger.log(TAG, "close socket "+closeok);
			}
			return closeok;
		}
		
		/**
		 * Synchronized on the helper instance so two threads sending through the same helper
		 * cannot interleave their bytes; writes the whole array, flushes, and returns false on any
		 * exception.
		 */
		public synchronized boolean send(Socket socket, byte[] dataToSend){
			boolean sendok = true;
			try {
				socket.getOutputStream().write(dataToSend);
				socket.getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
				sendok = false;
			}
			Logger.log(TAG, "sendMsg "+sendok);
			return sendok;
		}
		
		/**
		 * Get the data from TCP
		 * @param destByte
		 * @return If exception or the Socket close, it will return -1. 
		 * If received data, it will return the received data length.
		 */
		public int receive(Socket socket, byte[] destByte){
			int ret;
			try {
				ret = socket.getInputStream().read(destByte);
			} catch (IOException e) {
				ret = -1;
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/**
		 * Fills receiveBuffer from offset 0 with up to len bytes, pausing 10 ms between reads; the
		 * timeout applies to each read, not to the whole call. Returns len when complete, the
		 * partial count if the stream ends or a read times out after some bytes arrived, and -1 if
		 * nothing was read. For example, len 8 with 5 bytes and then end of stream returns 5.
		 */
		public int receiveExact(Socket socket, byte[]receiveBuffer, int len,  int timeoutMs){
			int ret = -1;
			int ret2 = 0;
			byte[] readBuf = new byte[len]; 
	        try {
	        	socket.setSoTimeout(timeoutMs);
	            while (ret2 != len) {
	                // Asks for at most the remaining count so no bytes beyond len are taken from
	                // the stream; readBuf is reused as scratch space on each pass.
	                int readLen = socket.getInputStream().read(readBuf, 0, len-ret2);
	                if (readLen == -1)
	                {
	                	if(ret2 == 0){
	                		ret2 = -1;
	                	}
	                	break;
	                }
	                if (readLen != 0) {
	                	System.arraycopy(readBuf, 0, receiveBuffer, ret2, readLen);
	                	ret2 += readLen;
	                }
	                Delay.pause(10);
	            }
	            ret = ret2;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	if(ret2 != 0){
	        		ret = ret2;
	        	}
	        }
	        Logger.log(TAG, "receiveMsg end . length = "+ret);
	        return ret;
		}
		
		public ServerSocket createServerSocket(int port){
			ServerSocket serverSocket;
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				serverSocket = null;
				e.printStackTrace();
			} 
			Logger.log(TAG, "createServerSocket "+serverSocket);
			return serverSocket;
		}
		
		/**
		 * A timeout of 0 waits indefinitely; when no client arrives in time the
		 * SocketTimeoutException is caught and null is returned.
		 */
		public Socket accept(ServerSocket serverSocket, int timeoutMsec){
			Socket socket = null;
			try {
				serverSocket.setSoTimeout(timeoutMsec);
				socket = serverSocket.accept();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Logger.log(TAG, "serverSocketAccept "+socket);
			return socket;
		}
		
		public boolean closeServerSocket(ServerSocket serverSocket){
			boolean close_ok = true;
			try {
				serverSocket.close();
			} catch (IOException e) {
				close_ok = false;
				e.printStackTrace();
			}
			Logger.log(TAG, "serverSocketClose "+close_ok);
			return close_ok;
		}
		
}
