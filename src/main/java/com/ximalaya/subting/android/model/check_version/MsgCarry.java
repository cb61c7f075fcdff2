/*
 * Carries a version, a download URL and a percent through a Handler message; only message can
 * change after construction. UpdateService builds it with a null version and reads only
 * getPercent.
 */
package com.ximalaya.subting.android.model.check_version;

/**
 * 版本升级时经Handler传递的消息内容
 */
public class MsgCarry {
	private String serverVersion;
	private String downloadUrl;
	/** 下载进度 0~100 */
	private int percent;
	/** 对话框中显示的升级说明 */
	public String message;

	public MsgCarry(String serverVersion, String downloadUrl, int percent) {
		this.serverVersion = serverVersion;
		this.downloadUrl = downloadUrl;
		this.percent = percent;
	}

	/**
	 * Delegates to the three-argument constructor, then sets the text.
	 */
	public MsgCarry(String serverVersion, String downloadUrl, int percent, String message) {
		this(serverVersion, downloadUrl, percent);
		this.message = message;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getPercent() {
		return percent;
	}
}
