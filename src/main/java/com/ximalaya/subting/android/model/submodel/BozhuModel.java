/*
 * Holds one host's profile and a page of their AlbumModel entries, with ret and msg, total count
 * and paging fields pageId, pageSize and maxPageId.
 */
package com.ximalaya.subting.android.model.submodel;

import com.ximalaya.subting.android.model.album.AlbumModel;

import java.util.ArrayList;

public class BozhuModel{

	public int ret;
	public String msg;
	public int totalCount;
	public String nickname;
	public String personalSignature;
	public String smallLogo;
	public String largeLogo;
	public long uid;
	public int pageId;
	public int pageSize;
	public int maxPageId;
	public ArrayList<AlbumModel> list;
}
