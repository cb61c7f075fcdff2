/*
 * Opens the private preferences file through the application context and keeps one instance in a
 * static field. Subclasses use the same file through the protected mSettings. getInstance replaces
 * the instance when given a context from another Application and keeps it when given null.
 */
package com.ximalaya.ting.android.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置的读写。主应用的 SharedPreferencesUtil 继承本类，二者使用同一个配置文件。
 */
public class SharedPreferencesUtil {

	/** 配置文件名（ToolUtil.setNextAlarm 也直接读取此文件中的闹钟设置） **/
	protected static final String PREFERENCES_NAME = "alarm_setting";

	private static SharedPreferencesUtil mInstance;

	protected final Context mAppContext;
	protected final SharedPreferences mSettings;

	protected SharedPreferencesUtil(Context context) {
		// Keeping the application context, not the given one, means the instance does not hold on
		// to an Activity. It is also what getInstance compares against.
		mAppContext = context.getApplicationContext();
		mSettings = mAppContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		if (mInstance == null || (context != null && mInstance.mAppContext != context.getApplicationContext())) {
			mInstance = new SharedPreferencesUtil(context);
		}
		return mInstance;
	}

	public void saveBoolean(String key, boolean value) {
		mSettings.edit().putBoolean(key, value).commit();
	}
}
