/*
 * Ad settings: flags, an ad id, and the display time of the launch ad.
 */
package com.ximalaya.subting.android.model.ad;

public class AppAdSet {
	public boolean androidIsChaping;

	/**
	 * ios是否是有升级
	 */
	public boolean isUpgraded;

	/**
	 * ios是否是有推荐
	 */
	public boolean isRecommended;
	
	/**
	 * 是否有开屏广告
	 */
	public int androidAds;
	
	public String adId;
	
	/**
	 * 持续时间
	 */
	public int androidAdTime;
	
	public String iosAds;
	
	/**
	 * 是否有封锁广告
	 */
	public boolean androidCommontLock;
}
