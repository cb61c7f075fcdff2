/*
 * Reports, in bytes, the usable and total space of the partition that holds a path, and whether
 * external storage is mounted.
 */
package com.ximalaya.subting.android.util;

import android.os.Environment;

import java.io.File;

/**
 * 存储空间工具（单位：字节）
 */
public class MemorySpaceUtil {

	/**
	 * @return path 所在分区的可用空间
	 */
	public static long getAvailableMemorySize(File path) {
		return path.getUsableSpace();
	}

	/**
	 * @return path 所在分区的总空间
	 */
	public static long getTotalMemorySize(File path) {
		return path.getTotalSpace();
	}

	/**
	 * @return 外部存储是否已挂载
	 */
	public static boolean isExternalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
