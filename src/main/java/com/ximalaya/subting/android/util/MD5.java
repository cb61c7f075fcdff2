package com.ximalaya.subting.android.util;

/**
 * 字符串的 MD5（小写十六进制），与 ToolUtil.md5 为同一实现
 */
public class MD5 {

	public static String md5(String string) {
		return ToolUtil.md5(string);
	}
}
