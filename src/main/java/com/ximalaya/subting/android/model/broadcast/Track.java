package com.ximalaya.subting.android.model.broadcast;

/**
 * 最新上传的音频
 * 
 * 
 */
public class Track {
	// 创建时间
	public long time;
	// 上传的音频id
	public long tid;
	// 上传音频所属用户id
	public long uid;
	// 上传的音频标题
	public String tname;

}
