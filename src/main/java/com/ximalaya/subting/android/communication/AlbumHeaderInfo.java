/*
 * Pairs an album model with its list of downloadable sounds and a sequence id, on top of
 * BaseModel's fields.
 */
package com.ximalaya.subting.android.communication;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.SoundInfoForDownload;

import java.util.List;

/**
 * 整张专辑下载信息，解析自 albums/{albumId}/download/new 接口的返回
 */
public class AlbumHeaderInfo extends BaseModel {
	public String sequenceId;
	public AlbumModel album;
	public List<SoundInfoForDownload> data;
}
