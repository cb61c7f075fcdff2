/*
 * Reduces the active network to a code: -1 for none, 1 for WiFi, 0 for any other type.
 * isNetworkAvaliable is true for any code other than -1.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类封装，方便使用
 */
public final class NetworkUtils {

	/**
	 * 获得系统当前网络类型
	 * 
	 * @param context
	 *            当前上下文信息
	 * @return 网络类型：-1 无可用网络，0 非WiFi网络，1 WiFi
	 */
	public static int getNetType(Context context) {
		int nType = -1;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null or unavailable network keeps -1; a mobile network, like any other non-WiFi type,
		// falls to the default case and gives 0.
		if (info != null && info.isAvailable()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				nType = 1;
				break;
			default:
				nType = 0;
			}
		}

		return nType;
	}
    
	
	
	
	/**
	 * 检测网络是否可用
	 * 
	 * @param context
	 *            当前上下文信息
	 * @return true:可用，false:不可用
	 */
	public static boolean isNetworkAvaliable(Context context) {
		return !(getNetType(context) == -1);
	}

	
}
