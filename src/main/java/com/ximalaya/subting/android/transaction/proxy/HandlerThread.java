/*
 * Serves one accepted socket on its own thread: run wraps the socket in an HttpExchange and passes
 * it to a RequestHandler built for the given url, logging any failure.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.IOException;
import java.net.Socket;

public class HandlerThread extends Thread {
	private Socket socket;
	private ExchangeHandler exchangeHandler;
	private static final String TAG = "dl_mp3";

	public HandlerThread(Socket socket , String url) {
		super();
		this.socket = socket;
		this.exchangeHandler = new RequestHandler(socket, url);	
	}
	
	@Override
	public void run() {
		try {
			dispatchRequest();
		} catch (Throwable e) {
			Logger.w(TAG, e.getMessage(), e);
		} finally {
			// Runs after success or any failure, so the handler's read thread, if it has one, is
			// closed along with the exchange.
			ReadThread readThread = exchangeHandler.getReadThread();
			if (readThread != null){
				readThread.close();
			}
		}
	}
	
	private void dispatchRequest() {
		try {
			HttpExchange exchange = new HttpExchange(socket);			
			exchangeHandler.doExchange(exchange);
		} catch (IOException e) {
			Logger.w(TAG, "!!!error dispatchRequest: SOCKET CLOSED BY REMOTE PEER==============================", e);			
		}
	}
	
	public boolean isConnClosed() {
		// Treats half-closed output as closed too.
		return this.socket.isClosed() || this.socket.isOutputShutdown();
	}
}
