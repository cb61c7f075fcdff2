/*
 * One focus banner image whose type decides which target field applies.
 */
package com.ximalaya.subting.android.model.finding;

import com.ximalaya.subting.android.model.BaseModel;

public class FocusImage extends BaseModel {
	public String shortTitle;
	public String longTitle;
	public String pic;
	/** 1专辑，2新闻，3滚动区转播窗口/4用户区客户新作品窗口 */
	public int type;
	/** 当type为1,4时, 打开对应专辑 */
	public long albumId;
	/**
	 * Not covered by the type notes above; no type here names it.
	 */
	public long trackId;
	/** 当type为3时输入滚动区的跳转URL地址 */
	public String url;
	/** 当type为4时输入客户id */
	public long id;

}
