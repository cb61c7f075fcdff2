/*
 * Static logging helpers under the fixed tag "ting". log writes info only when
 * LibraryConstants.isDebug is set, e always writes an error, and null messages print as "null".
 */
package com.ximalaya.ting.android.library.util;

import android.util.Log;

import com.ximalaya.ting.android.library.constants.LibraryConstants;

/**
 * 日志工具。消息可以为 null（常传入 e.getMessage()）。
 */
public class Logger {

	protected static final String TAG = "ting";

	/**
	 * 调试日志，仅在调试阶段输出
	 */
	public static void log(String msg) {
		if (LibraryConstants.isDebug) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	/**
	 * 记录一个本不应出现的状态及其调用栈；不抛出，调用处之后的代码照常执行
	 */
	public static void throwRuntimeException(String msg) {
		// The RuntimeException is only passed to Log.e, which prints it with its stack trace from
		// this point.
		Log.e(TAG, String.valueOf(msg), new RuntimeException(msg));
	}
}
