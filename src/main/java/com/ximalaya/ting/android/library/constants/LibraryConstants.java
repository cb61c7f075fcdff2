/*
 * Shared constants: a debug flag, Handler message codes, two open-action URI strings and storage
 * directories built from the external storage root.
 */
package com.ximalaya.ting.android.library.constants;

import android.os.Environment;

/**
 * 应用程序常量
 * 
 */
public class LibraryConstants {
	
	/** true表示开发调试阶段 **/
	public static boolean isDebug = true;
	
	// Handler定义
	/** 下载完毕 **/
	public static final int DOWN_OK = 3;
	/** 下载错误 **/
	public static final int DOWN_ERROR = 4;
	/** 请求超时 **/
	public static final int REQUEST_TIME_OUT = 5;

	/**
	 * Not final, so other code can reassign these strings at runtime.
	 */
	public static String OPEN_APP_ACTION = "iting://open";
	
	public static String OPEN_SUB_APP_ACTION = "subting://open";
	
	/** 获取应用程序在系统中的根目录 **/
	public static final String APP_BASE_DIR = Environment.getExternalStorageDirectory() + "/ting";

	/** 获取广告在系统中的根目录 **/
	public static final String ADS_DIR = LibraryConstants.APP_BASE_DIR + "/ads";
}
