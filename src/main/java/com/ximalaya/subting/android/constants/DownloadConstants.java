/*
 * Each InsertResult constant pairs one outcome of adding to the download list with a fixed
 * message, set when the constant is created and never changed.
 */
package com.ximalaya.subting.android.constants;

/**
 * 下载相关常量
 */
public class DownloadConstants {

	/**
	 * 加入下载列表的结果，getName() 为展示给用户的提示
	 */
	public enum InsertResult {
		ENUM_SUCCESS("已加入下载列表"),
		ENUM_NONE_NETWORK("没有可用的网络，无法下载"),
		ENUM_SAVE_FAILED("加入下载列表失败"),
		ENUM_EMPTY_LIST("没有可下载的声音"),
		ENUM_DUMP_TASK("已在下载列表中"),
		ENUM_NO_SDCARD("未检测到SD卡，无法下载");

		private final String name;

		private InsertResult(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
