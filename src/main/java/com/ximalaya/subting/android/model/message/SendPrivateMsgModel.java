/*
 * Extends the talk model with one string field, key, used to track the send.
 */
package com.ximalaya.subting.android.model.message;

import com.ximalaya.subting.android.model.TalkModel;

public class SendPrivateMsgModel extends TalkModel {
	
	/**
	 * 用于表示该私信是否发送成功
	 */
	public String key;
	

}
