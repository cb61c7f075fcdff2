/*
 * Finds a remote file's size with a GET on the app's shared HTTP client, reading only the status
 * and Content-Length, then aborting the request.
 */
package com.ximalaya.subting.android.communication;

import android.content.Context;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载前的网络请求
 */
public class RequestBean {

	/**
	 * 取远程文件的大小（响应头 Content-Length），不读取内容
	 * 
	 * @param context MyApplication
	 * @return 文件字节数，失败时返回 -1
	 */
	public static long netGetFileLength(String url, Context context) {
		long length = -1;
		// A blank URL returns -1 without any network call.
		if (Utilities.isBlank(url)) {
			return length;
		}
		HttpGet get = null;
		try {
			get = new HttpGet(url);
			// The context's application object must be MyApplication; otherwise the cast throws,
			// the exception is caught, and -1 is returned.
			HttpResponse response = ((MyApplication) context.getApplicationContext()).getHttpClient().execute(get);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
				// getContentLength gives a negative number when the server sends no length, so
				// callers see that the same way as a failure.
				length = entity.getContentLength();
			}
		} catch (Exception e) {
			Logger.log("netGetFileLength", url + " : " + e.getMessage());
		} finally {
			if (get != null) {
				// Abort runs after success and after errors alike, and drops the connection
				// without reading the body.
				get.abort();
			}
		}
		return length;
	}
}
