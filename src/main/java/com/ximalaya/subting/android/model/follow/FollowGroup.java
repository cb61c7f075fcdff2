/*
 * Plain public-field model of one follow group for a user; id starts at 0 and state starts as
 * "normal", while the timestamps and order number are kept as strings.
 */
package com.ximalaya.subting.android.model.follow;

/**
 * 分组的实体模型，比如：主播分组，
 * 
 */
public class FollowGroup {
	/**
	 * 分组ID,参考预制好的分组
	 */
	public int id = 0;
	/**
	 * 用户ID
	 */
	public long uid;
	/**
	 * 分组名称
	 */
	public String title;
	/**
	 * 状态：删除状态(normal->正常,deleted->删除,waitingForDelete->等待删除)
	 */
	public String state = "normal";
	public String created_at;
	public String updated_at;
	public String order_num;
	
	public boolean isSelected = false; // 是否由当前页跳转到编辑页时用该态度
	public boolean is_auto_download;//是否自动下载
	public boolean is_public;//分组是否公开
	public String message;

}
