/*
 * Single shared HTTP helper over one AsyncHttpClient. Each get or post fills in a default callback
 * and params, sets the user agent, Accept header and common cookies, adds device and version
 * parameters, and resolves relative paths against ApiUtil's host. A get can also move all
 * parameters into a query string sorted by key. Headers, cookies and timeout live on the shared
 * client, so they apply to every request.
 */
package com.ximalaya.subting.android.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.ting.android.library.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;

/**
 * HTTP工具类
 * 
 */
public class  HttpUtilNew extends HttpUtilBase {
	private static HttpUtilNew mHttpUtil = null;
	private static Object lockKey = new Object();

	/**
	 * Read once in the private constructor; after that, change the timeout through setTimeout.
	 */
	public static int defaultTimeout=10000;

	private AsyncHttpClient client = new AsyncHttpClient();
	private HttpUtilNew() {
		client.setTimeout(defaultTimeout);
	}
	public void setTimeout(int millis){
		client.setTimeout(millis);
	}
	public void cancelAllRequests(boolean mayInterruptIfRunning){
		client.cancelAllRequests(mayInterruptIfRunning);
	}
	/**
	 * Fills myApplication from the global application context on first use; returns null while
	 * that context is not a MyApplication.
	 */
	public MyApplication getApplication() {
		if (myApplication != null) {
			return myApplication;
		} else {
			if (MyApplication.getMyApplicationContext() != null
					&& MyApplication.getMyApplicationContext() instanceof MyApplication) {
				myApplication = (MyApplication) MyApplication.getMyApplicationContext();
			}
			return myApplication;
		}
	}
	public static HttpUtilNew getInstance() {
		if (mHttpUtil == null) {
			synchronized (lockKey) {
				mHttpUtil = new HttpUtilNew();
			}
		}
		return mHttpUtil;
	}

	public void get(String url, RequestParams params, HttpCallback res) {
		get(url, params, res, false);
	}

	public void get(String api, RequestParams params, HttpCallback res, boolean isSortedParams) {
		if (res == null) {
			res = new HttpCallbackProxy();
		}
		if (params == null) {
			params = new RequestParams();
		}

		// Must run before putCommonParams, because getApplication called inside it is what fills
		// myApplication for the device and version checks.
		putHeadParams(false);
		putCommonParams(params);
		String url = null;
		// Any api that starts with "http" is used as is; anything else is treated as a path on the
		// API host.
		if (!api.startsWith("http")) {
			url = getAbsoluteUrl(api);
		} else {
			url = api;
		}

		if (isSortedParams) {
			try {
				url = sortParams(url, params);
			} catch (Exception e) {
			}
		}

		Logger.log("url:"+url);
		client.get(url, params, res);
	}


	
	private void putCommonParams(RequestParams params) {
		// Values already set by the caller are kept; only missing keys are added.
		if(myApplication!=null&& !params.has("device")){
			params.put("device", myApplication.getDevice());
		}
		if(myApplication!=null&& !params.has("version")){
			params.put("version", myApplication.getVersion());
		}
	}
	/**
	 * Unlike get, post always prepends the API host, so url must be a path.
	 */
	public void post(String url, RequestParams params, HttpCallback res) {
		if (res == null) {
			res = new HttpCallbackProxy();
		}
		if (params == null) {
			params = new RequestParams();
		}
		putHeadParams(true);
		putCommonParams(params);
		client.post(getAbsoluteUrl(url), params, res);
	}
	private String sortParams(String url, RequestParams params) throws UnsupportedEncodingException {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		// Duplicate keys keep only the last value seen.
		for (String pair : params.toString().split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			}
		}

		Iterator<Map.Entry<String, String>> entrys = map.entrySet().iterator();
		ArrayList<String> keys = new ArrayList<String>();
		while (entrys.hasNext()) {
			keys.add(entrys.next().getKey());
		}
		Collections.sort(keys);
		StringBuffer temp = new StringBuffer(url);
		// For example, "x" becomes "x?", "x?a=1" becomes "x?a=1&", and "x?" or "x?a=1&" is left as
		// it is.
		if (!url.contains("?")) {
			temp.append("?");
		} else {
			if (url.indexOf("?") != url.length() - 1 && url.lastIndexOf("&") != url.length() - 1) {
				temp.append("&");
			}
		}

		for (String key : keys) {

			temp.append(key + "=" + URLEncoder.encode(map.get(key), "utf-8") + "&");
			// Removing each key keeps the client from appending the same parameter again.
			params.remove(key);
		}
		if (keys.size() > 0 && temp.length() > 2) {
			// Drops the trailing "&", so "x" with b=2 and a=1 becomes "x?a=1&b=2".
			return temp.substring(0, temp.length() - 1);
		}

		return null;
	}

	private String getAbsoluteUrl(String relativeUrl) {
		return ApiUtil.getApiHost()+relativeUrl;

	}

	private void putHeadParams(boolean isPost) {
		// Clears the client's default agent so that only the app's user-agent header is sent.
		client.setUserAgent(null);
		MyApplication app=getApplication();
		if(app!=null){
			client.addHeader("user-agent", app.getUserAgent());
			client.addHeader("Accept", "*/*");
			putCommonCookie(isPost);
		}
	}
	private void putCommonCookie(boolean isPost){
		CookieStore myCookieStore=getCommonCookie(null,isPost);
		client.setCookieStore(myCookieStore);
	}
}
