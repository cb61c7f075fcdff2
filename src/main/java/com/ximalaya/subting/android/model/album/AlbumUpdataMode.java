/*
 * Pairs an album id with its update time, copied from an AlbumModel or set directly.
 */
package com.ximalaya.subting.android.model.album;

public class AlbumUpdataMode {
	public long albumId;
	public long updatedAt;

	public AlbumUpdataMode() {
	}

	public AlbumUpdataMode(AlbumModel modelData) {
		this.albumId = modelData.albumId;
		this.updatedAt = modelData.updatedAt;
	}

}
