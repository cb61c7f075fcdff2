/*
 * Builds the cookies sent with every request to the .ximalaya.com domain: a device cookie with the
 * value "android&<device id>&<version>", the build channel, and the package name. myApplication
 * must be set before getCommonCookie runs because the method uses it directly. channel and
 * packageName are read from the manifest once and then reused.
 */
package com.ximalaya.subting.android.http;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.PersistentCookieStore;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class HttpUtilBase {
	public MyApplication myApplication;
	private String packageName;
	public String channel;
	
	public CookieStore getCommonCookie(CookieStore myCookieStore,boolean isPost){
		if(myCookieStore==null){
			// A persistent store is created when none is passed, and it is cleared below so that
			// only these three cookies remain.
			myCookieStore=new PersistentCookieStore(myApplication);
		}
		myCookieStore.clear();

        String uuid = myApplication.getDeviceId_2();
        String version;
        version=myApplication.getVersion();
		BasicClientCookie cookie = new BasicClientCookie(AppConstants.environmentId+"&_device", "android&"
				+ uuid + "&" + version);
		cookie.setDomain(".ximalaya.com");
		cookie.setPath("/");
		myCookieStore.addCookie(cookie);
		// The lookup runs again only while either value is still null, for example after an
		// earlier failure.
		if(channel==null||packageName==null){
			try {
				ApplicationInfo appInfo = myApplication.getPackageManager().getApplicationInfo(
						myApplication.getPackageName(), PackageManager.GET_META_DATA);
			    // Reads the UMENG_CHANNEL meta-data entry; if it is missing, the cookie value
			    // stays null.
			    channel = appInfo.metaData.getString("UMENG_CHANNEL");
			    packageName=appInfo.packageName;
			} catch (Exception e) {
				
			}
		}
		BasicClientCookie cookie1 = new BasicClientCookie("channel", channel);
		cookie1.setDomain(".ximalaya.com");
		cookie1.setPath("/");
		myCookieStore.addCookie(cookie1);
		
		BasicClientCookie cookie2 = new BasicClientCookie("impl", packageName);
		cookie2.setDomain(".ximalaya.com");
		cookie2.setPath("/");
		myCookieStore.addCookie(cookie2);
		return myCookieStore;
	}
}
