/*
 * Contract for serving one HttpExchange, with controls to pause, resume, stop streaming and reach
 * its reader thread.
 */
package com.ximalaya.subting.android.transaction.proxy;

import java.io.IOException;

public interface ExchangeHandler {
	void doExchange(HttpExchange exchange) throws IOException;	
	
	void pause();
	
	void resume();
	
	void stopStreaming();
	
	void close();
	
	boolean isAlive();

	ReadThread getReadThread();
}
