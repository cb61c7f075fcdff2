/*
 * Holds one sound's download details (URL, order in its album, album and cover data) in the nested
 * data object, next to a sequence id and a download type.
 */
package com.ximalaya.subting.android.communication;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 单个声音的下载信息，解析自 {uid}/track/{trackId}/download 接口的返回
 */
public class SoundHeaderInfo extends BaseModel {
	public String sequenceId;
	/** 下载类型，小于0时不做下载统计 */
	public int downloadType;
	public SoundDownloadInfo data;

	public static class SoundDownloadInfo {
		public long trackId;
		public String downloadUrl;
		public int orderNum;
		public long albumId;
		public String albumTitle;
		public String albumCoverSmall;
		public String coverSmall;
	}
}
