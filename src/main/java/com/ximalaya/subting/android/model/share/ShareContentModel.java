package com.ximalaya.subting.android.model.share;

/**
 * Returns the share content and title.
 **/
public class ShareContentModel {
	public int ret;//response code，0 normal ，others are not normal.
	public String msg;//error message
	public String content;//share content
	public String title;
	public String nickname;//专辑为主播名称，专辑列表为分类名称
	public String audioUrl;
	public String picUrl;//图片地址
	public String url;//分享网址
	/**
	 * trackId is kept as a String, unlike the numeric ids in other models.
	 */
	public String trackId;//声音ID
	public String weixinPic;//分享到微信时，图片地址
}
