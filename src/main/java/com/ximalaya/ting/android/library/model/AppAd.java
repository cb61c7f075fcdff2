/*
 * Holds an app to download: its name, the link to fetch it from, and an isAutoNotifyInstall flag
 * that is false by default.
 */
package com.ximalaya.ting.android.library.model;

/**
 * 下载服务（DownloadService）要下载的广告应用
 */
public class AppAd {
	private String name;
	private String link;
	private boolean isAutoNotifyInstall;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean getIsAutoNotifyInstall() {
		return isAutoNotifyInstall;
	}

	public void setIsAutoNotifyInstall(boolean isAutoNotifyInstall) {
		this.isAutoNotifyInstall = isAutoNotifyInstall;
	}
}
