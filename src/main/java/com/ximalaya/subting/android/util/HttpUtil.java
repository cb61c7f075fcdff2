/*
 * Sends blocking GET and POST requests through the application's shared HTTP client. Each request
 * adds device and version parameters, a user-agent header and a cookie store built by
 * getCommonCookie. executeGet appends the encoded parameters to the URL's query, and executePost
 * sends them as a UTF-8 form body; both go through execute, which returns the body text of a 2xx
 * reply. Any exception is logged and turned into null, as is a non-2xx status, so a null result
 * does not say which failure happened.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.http.HttpUtilBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 同步 HTTP 请求（在后台线程中调用）。与 HttpUtilNew 一样附带公共参数 device、version，
 * 以及 user-agent 和公共 cookie。返回响应内容，失败时返回 null。
 */
public class HttpUtil extends HttpUtilBase {

	public HttpUtil(Context context) {
		// Falls back to the application context when none is given; myApplication is not set here
		// unless that context is a MyApplication.
		Context appContext = context == null ? MyApplication.getMyApplicationContext() : context.getApplicationContext();
		if (appContext instanceof MyApplication) {
			myApplication = (MyApplication) appContext;
		}
	}

	public String executeGet(String url, HashMap<String, String> params) {
		List<NameValuePair> pairs = toNameValuePairs(params);
		putCommonParams(pairs);
		StringBuilder requestUrl = new StringBuilder(url);
		// "a/b" becomes "a/b?…" and "a?x=1" becomes "a?x=1&…", while a URL already ending in "?"
		// or "&" gets no separator added.
		if (!url.contains("?")) {
			requestUrl.append("?");
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			requestUrl.append("&");
		}
		requestUrl.append(URLEncodedUtils.format(pairs, HTTP.UTF_8));
		try {
			return execute(new HttpGet(requestUrl.toString()), false);
		} catch (Exception e) {
			Logger.log("HttpUtil", "executeGet " + url + " : " + e.getMessage());
			return null;
		}
	}

	public String executePost(String url, HashMap<String, String> params) {
		return executePost(url, toNameValuePairs(params));
	}

	public String executePost(String url, List<NameValuePair> params) {
		// Works on a copy, so the caller's list never receives the common parameters.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			pairs.addAll(params);
		}
		putCommonParams(pairs);
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			return execute(post, true);
		} catch (Exception e) {
			Logger.log("HttpUtil", "executePost " + url + " : " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return 2xx 响应的内容，其他状态返回 null
	 */
	private String execute(HttpUriRequest request, boolean isPost) throws Exception {
		request.setHeader("user-agent", myApplication.getUserAgent());
		request.setHeader("Accept", "*/*");
		HttpContext httpContext = new BasicHttpContext();
		// A fresh BasicCookieStore is passed to getCommonCookie for each request and is set on
		// this request's context only.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, getCommonCookie(new BasicCookieStore(), isPost));

		HttpResponse response = myApplication.getHttpClient().execute(request, httpContext);
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			Logger.log("HttpUtil", request.getURI() + " : " + statusCode);
			if (entity != null) {
				// The body of an error reply is consumed before returning, so the connection can
				// be released.
				entity.consumeContent();
			}
			return null;
		}
		// A 2xx reply with no entity returns "" rather than null, so an empty success stays
		// distinct from a failure.
		return entity == null ? "" : EntityUtils.toString(entity, HTTP.UTF_8);
	}

	private void putCommonParams(List<NameValuePair> pairs) {
		// Values the caller already supplied win, and common ones are added only when missing;
		// with no myApplication, neither is added.
		boolean hasDevice = false, hasVersion = false;
		for (NameValuePair pair : pairs) {
			if ("device".equals(pair.getName())) {
				hasDevice = true;
			} else if ("version".equals(pair.getName())) {
				hasVersion = true;
			}
		}
		if (myApplication != null && !hasDevice) {
			pairs.add(new BasicNameValuePair("device", myApplication.getDevice()));
		}
		if (myApplication != null && !hasVersion) {
			pairs.add(new BasicNameValuePair("version", myApplication.getVersion()));
		}
	}

	private static List<NameValuePair> toNameValuePairs(HashMap<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		return pairs;
	}
}
