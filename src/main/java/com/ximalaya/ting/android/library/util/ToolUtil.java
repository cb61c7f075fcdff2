/*
 * Checks external storage before use: it must be mounted and its root directory writable.
 */
package com.ximalaya.ting.android.library.util;

import android.os.Environment;

public class ToolUtil {
	
	/**
	 * 判断sdcard是否存在，且是否可读写
	 */
	public static boolean checkSdcard() {
		String status = Environment.getExternalStorageState();
		// MEDIA_MOUNTED excludes read-only mounts; canWrite additionally checks the root directory
		// itself.
		if (Environment.MEDIA_MOUNTED.equals(status) && Environment.getExternalStorageDirectory().canWrite())
			return true;
		else {
			return false;
		}
	}
}
