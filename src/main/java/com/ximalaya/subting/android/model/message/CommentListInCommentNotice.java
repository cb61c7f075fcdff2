/*
 * Page of comment notices; sendType defaults to "收到的", and isDown marks a request the user
 * started.
 */
package com.ximalaya.subting.android.model.message;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

public class CommentListInCommentNotice extends BaseListModel {
	
	public boolean isDown; //是否为用户主动请求
	public String sendType = "收到的";
	public List<BaseCommentModel> list;
}
