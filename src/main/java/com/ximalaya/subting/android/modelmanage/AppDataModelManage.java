/*
 * Holds the sub-app settings that fastjson parses from a bundled raw JSON resource, and hands out
 * ad, share and identity values from them. A lazily created single instance keeps the parsed
 * SubAppData. Each getter goes through getSubAppData, which loads the resource on first use
 * through the current activity's application context. Until something has loaded, each getter
 * returns its own fixed default.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.util.FileOption;

public class AppDataModelManage {
	private SubAppData subAppData;
	private static AppDataModelManage appDataModelManage = null;
	// 存储更新这个音频的表
	private String updateAdStringSet = "";
	private Context mContext;
	private AppConfigDebugManager appConfigDebugManager;

	private AppDataModelManage() {
		appConfigDebugManager = AppConfigDebugManager.getInstance();
	}

	/**
	 * Creates the instance on the first call, while the field is still null, and returns that same
	 * object on later calls.
	 */
	public static AppDataModelManage getInstance() {
		if (appDataModelManage == null) {
			synchronized (AppDataModelManage.class) {
				appDataModelManage = new AppDataModelManage();
			}
		}
		return appDataModelManage;
	}

	/**
	 * Keeps the application context of the first non-null context it receives. A later call parses
	 * the resource again and replaces the loaded data. With a null argument and no stored context
	 * it returns without loading. If parsing throws, the previous data stays in place.
	 */
	public void initSubAppData(Context mctext) {
		if (mContext == null) {
			if (mctext == null)
				return;
			mContext = mctext.getApplicationContext();
		}
		String appData = FileOption.readRawFileData(mContext, R.raw.subapp_data);
		if (appData != null) {
			try {
				subAppData = JSON.parseObject(appData, SubAppData.class);
				getInstance().setSubAppData(subAppData);
			} catch (Exception e) {
			}

		}
	}
	public final static String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	public final static String InterstitialPPID = "YOUR_INTERSTITIAL_PPID";
	public final static String InlinePPID = "YOUR_INLINE_PPID";
	public final static String FlexibleInlinePPID = "YOUR_FLEXIBLE_INLINE_PPID";
	public final static String SplashPPID = "YOUR_SPLASH_PPID";
	
	public final static String WeiXin_APP_ID = "";
	/**
	 * Joins id and title with "::", so id 54 gives "54::" followed by the title.
	 */
	public String getEventTag() {
		return getId() + "::" + getTitle();
	}
	public String getGoogleadKey() {
		return getSubAppData() == null ? "YOUR_GOOGLEAD_KEY"
				: subAppData.googlead_android_key;
	}

	public String getQQKey() {
		return getSubAppData() == null ? "YOUR_QQ_KEY"
				: subAppData.qq_android_key;
	}

	public String getQQId() {
		// Unlike the other getters, this one also returns the default when the data is loaded but
		// has no QQ id.
		return getSubAppData() == null ? "YOUR_QQ_ID" : (subAppData.qq_android_id == null?"YOUR_QQ_ID":subAppData.qq_android_id);
	}

	public String getBaiduId() {
		return getSubAppData() == null ? "YOUR_BAIDU_APP_ID" : subAppData.baidu_android_id;
	}

	public String getLocalAdID() {
		return getSubAppData() == null ? "1" : subAppData.adId;
	}

	public String getBaiduKey() {
		return getSubAppData() == null ? "YOUR_BAIDU_APP_ID" : subAppData.baidu_android_key;
	}

	public int getAdsType() {
		return getSubAppData() == null ? 0 : subAppData.android_ads;
	}

	public boolean isChaping() {
		return getSubAppData() == null ? true : subAppData.androidIsChaping;
	}

	/**
	 * While nothing is loaded, every call tries to load again, so a failed load is retried by each
	 * later getter.
	 */
	public SubAppData getSubAppData() {
		if (subAppData == null) {
			initSubAppData(MyApplication.getAvaliableActivity());
		}
		return subAppData;
	}

	public int getId() {
		return getSubAppData() == null ? 54 : getSubAppData().id;
	}

	public int getType() {
		return getSubAppData() == null ? 3 : getSubAppData().content_type;
	}

	public String getTitle() {
		return getSubAppData() == null ? "\u81f4\u6211\u4eec\u7ec8\u5c06\u901d\u53bb\u7684\u9752\u6625" : getSubAppData().title;
	}

	public void setSubAppData(SubAppData subAppData) {
		this.subAppData = subAppData;
	}

	public String getUpdateAdStringSet() {
		return updateAdStringSet;
	}

	public void setUpdateAdStringSet(String updateAdString) {
		this.updateAdStringSet = updateAdString;
	}

	/**
	 * Does not depend on the loaded data and returns the configured initial score.
	 */
	public int getScore() {
		return AppConstants.ScoreConfig.INIT_SCORE;
	}
}
