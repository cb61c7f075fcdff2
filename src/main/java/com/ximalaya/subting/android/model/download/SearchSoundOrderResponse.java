/*
 * Reports a track's order number within an album, together with a list of track ids.
 */
package com.ximalaya.subting.android.model.download;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

public class SearchSoundOrderResponse extends BaseModel {
	public long trackId;
	public long createdAt;
	public long albumId;
	public int orderNum;
	public long albumUid;
	
	public List<Long> data;//trackId

}
