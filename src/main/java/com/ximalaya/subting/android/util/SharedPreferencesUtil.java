/*
 * Adds typed getters with fixed defaults, and save methods that each write one key, to the library
 * class it extends. It uses the same preferences file. Its static mInstance is a separate
 * singleton from the library's, but both open the same file. The first getInstance call needs a
 * non-null context, because the constructor reads that context's application context.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

/**
 * 应用配置的读写（单例，绑定 Application，与库中的 SharedPreferencesUtil 共用一个配置文件）。
 * MyApplication 启动时即完成绑定，此后 getInstance 可传入 null。
 */
public class SharedPreferencesUtil extends com.ximalaya.ting.android.library.util.SharedPreferencesUtil {

	private static SharedPreferencesUtil mInstance;

	private SharedPreferencesUtil(Context context) {
		super(context);
	}

	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		// A null context keeps the current instance. A context from a different Application
		// replaces it, so callers holding the old object still read through the old handle.
		if (mInstance == null || (context != null && mInstance.mAppContext != context.getApplicationContext())) {
			mInstance = new SharedPreferencesUtil(context);
		}
		return mInstance;
	}

	/**
	 * @return 不存在时返回 ""
	 */
	public String getString(String key) {
		return mSettings.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return mSettings.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mSettings.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mSettings.getInt(key, defValue);
	}

	/**
	 * @return 不存在时返回 -1
	 */
	public long getLong(String key) {
		return mSettings.getLong(key, -1);
	}

	public boolean contains(String key) {
		return mSettings.contains(key);
	}

	public void saveString(String key, String value) {
		// commit writes to disk on the calling thread and returns only once the value is stored.
		// The other save methods and removeByKey do the same.
		mSettings.edit().putString(key, value).commit();
	}

	public void saveInt(String key, int value) {
		mSettings.edit().putInt(key, value).commit();
	}

	public void saveLong(String key, long value) {
		mSettings.edit().putLong(key, value).commit();
	}

	public void removeByKey(String key) {
		mSettings.edit().remove(key).commit();
	}
}
