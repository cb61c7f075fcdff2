/*
 * Response holder whose data field carries an album's SoundInfoForDownload entries, on top of
 * BaseModel's fields.
 */
package com.ximalaya.subting.android.communication;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.sound.SoundInfoForDownload;

import java.util.List;

/**
 * 专辑的下载声音列表
 */
public class AlbumDetailDTO extends BaseModel {
	public List<SoundInfoForDownload> data;
}
