/*
 * Plain holder for an album's id, title, small cover and owner uid.
 */
package com.ximalaya.subting.android.communication;

/**
 * 下载任务所属专辑的信息
 */
public class AlbumHeadInfoDTO {
	public long albumId;
	public String title;
	public String coverSmall;
	public long uid;
}
