/*
 * Adds tagged logging to the library Logger it extends. Info and debug messages reach Logcat only
 * when LibraryConstants.isDebug is set, while warnings always do. The three-argument log can also
 * append the line to a text file under AppConstants.LOG_DIR, again only in debug. Tags and
 * messages pass through String.valueOf, so null prints as "null".
 */
package com.ximalaya.subting.android.util;

import android.util.Log;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.ting.android.library.constants.LibraryConstants;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具，log(String)、e、throwRuntimeException 与库中的 Logger 共用。
 */
public class Logger extends com.ximalaya.ting.android.library.util.Logger {

	private static final String LOG_FILE_NAME = "log.txt";

	public static void log(String tag, String msg) {
		if (LibraryConstants.isDebug) {
			Log.i(String.valueOf(tag), String.valueOf(msg));
		}
	}

	/**
	 * @param toSd 为 true 时同时写入 SD 卡日志文件
	 */
	public static void log(String tag, String msg, boolean toSd) {
		log(tag, msg);
		if (toSd) {
			// The file line joins tag and message with ": ", and logToSd puts the time in front of
			// it.
			logToSd(tag + ": " + msg);
		}
	}

	public static void d(String tag, String msg) {
		if (LibraryConstants.isDebug) {
			Log.d(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(String.valueOf(tag), String.valueOf(msg), tr);
	}

	/**
	 * 调试阶段把日志追加到 AppConstants.LOG_DIR 下的日志文件
	 */
	public static void logToSd(String msg) {
		if (!LibraryConstants.isDebug) {
			return;
		}
		FileWriter writer = null;
		try {
			File dir = new File(AppConstants.LOG_DIR);
			if (!dir.exists()) {
				// The result of mkdirs is not checked. If the directory cannot be made, the
				// FileWriter below throws, and the catch turns that into a warning.
				dir.mkdirs();
			}
			// Append mode, so each call adds one line after the earlier ones instead of replacing
			// the file.
			writer = new FileWriter(new File(dir, LOG_FILE_NAME), true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			writer.write(time + " " + msg + "\n");
		} catch (Exception e) {
			Log.w(TAG, "logToSd: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 调用处的 "文件名:行号"
	 */
	public static String getLineInfo() {
		// Index 0 is the frame of getLineInfo itself, so index 1 is the frame of its caller.
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		return " [" + ste.getFileName() + ":" + ste.getLineNumber() + "]";
	}
}
