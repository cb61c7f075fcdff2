/*
 * Unread counters per category for one user; the boxed Integers stay null when a count was not
 * set.
 */
package com.ximalaya.subting.android.model.personal_info;

import com.ximalaya.subting.android.model.BaseModel;

public class TotalNoRead extends BaseModel{
	
	public Integer messages;		// 消息
	
	public Integer newThirdRegisters;	// 第三方
	
	public Integer noReadFollowers;  	// 皮友
	public Integer events; 			// 事件
	public Integer leters;  			// 私信
	public Integer contents; 			// 评论
												//点赞：messages中
	public String uid;
	
}
