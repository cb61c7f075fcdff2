/*
 * createFile makes the update directory if needed, creates <name>.apk there and stores it in the
 * static updateFile. existFile checks the same path without touching updateFile.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;

import java.io.File;
import java.io.IOException;

/**
 * 升级安装包文件：AppConstants.UPDATE_DIR/名称.apk
 */
public class UpgradeFileUtil {

	/** 当前下载的安装包文件 **/
	public static File updateFile;

	/**
	 * 在升级目录下创建安装包文件，并记为 updateFile
	 */
	public static void createFile(String apkName) throws IOException {
		File dir = new File(AppConstants.UPDATE_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("目录不存在，创建失败！" + AppConstants.UPDATE_DIR);
		}
		updateFile = new File(dir, apkName + ".apk");
		if (!updateFile.exists()) {
			// An existing file is kept as it is and is not emptied.
			updateFile.createNewFile();
		}
	}

	/**
	 * @return 升级目录下是否已有该安装包
	 */
	public static boolean existFile(String apkName) {
		return new File(AppConstants.UPDATE_DIR, apkName + ".apk").exists();
	}
}
