package com.ximalaya.subting.android.util;

/**
 * 字符串判断工具
 */
public class Utilities {

	/**
	 * @return 为 null 或只含空白字符时返回 true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * @return 为 null 或长度为 0 时返回 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
