/*
 * No-op callback that HttpUtilNew uses when a caller passes no callback.
 */
package com.ximalaya.subting.android.http;

/**
 * 
 * 默认处理的HttpCallback
 * 
 */
public class HttpCallbackProxy extends HttpCallback {

	@Override
	public void onSuccess(String content) {
	}

	@Override
	public void onNetError(int statusCode, String description) {
		
	}
}
