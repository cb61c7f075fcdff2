/*
 * Lazily created singleton that stores debug flags, an app id and an app type through plain
 * setters; getInstance is synchronized, so concurrent first calls get one instance.
 */
package com.ximalaya.subting.android.modelmanage;

/**
 * 调试用应用配置（AppConfigDialog 中选择的值）
 */
public class AppConfigDebugManager {

	private static AppConfigDebugManager mInstance;

	/**
	 * The flags start false and both ids start at zero until set.
	 */
	private boolean isDebug = false;
	private int appId;
	private boolean isTest = false;
	private boolean isKuaiya = false;
	private int appType;

	private AppConfigDebugManager() {
	}

	public static synchronized AppConfigDebugManager getInstance() {
		if (mInstance == null) {
			mInstance = new AppConfigDebugManager();
		}
		return mInstance;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}

	public void setIsKuaiya(boolean isKuaiya) {
		this.isKuaiya = isKuaiya;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}
}
