package com.ximalaya.subting.android.util;

public final class OutputUtils {

	public static long startTime = 0;//record click play time.
	public static long endTime = 0;//record access play url from server time.

	public static final void showCurrentTime(Object hint){
		StringBuffer showMsg = new StringBuffer("==");
		showMsg.append(hint).append("===").append(System.currentTimeMillis());
		Logger.log(OutputUtils.class.getSimpleName(), showMsg.toString());
	}
	
	/**
	 * 记录音频播放准备时间（耗时） 
	 */
	public static void logPlayStartTime(){
		// Integer division truncates to whole seconds, e.g. 2,900 ms logs 2. Both times are reset,
		// so each measurement needs both set again.
		Logger.log("playstarttime", "65536::" + (endTime - startTime) / 1000);
		startTime = 0;
		endTime = 0;
	}
	
}
