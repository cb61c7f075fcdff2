/*
 * Carries one download progress update; the defaults mark a packet not yet filled: action -1, zero
 * counts, a placeholder name and a null list.
 */
package com.ximalaya.subting.android.model.download;

import java.util.ArrayList;

/**
 * 发送更新百分比的数据包
 * 
 */
public class PercentUpdatePacket {
	public int percentage = 0;

	public long trackId = 0;

	public int action = -1;

	public String name = "null name";

	public ArrayList<DownloadTask> downloadList = null;

	public long downloaded = 0;

	public long filesize = 0;
}
