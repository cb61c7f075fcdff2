/*
 * Page of private messages on the shared list base, with a flag for user-started requests.
 */
package com.ximalaya.subting.android.model.message;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

public class PrivateMsgModelList extends BaseListModel {
	
	public boolean isDown; //是否为用户主动请求
	public  List<PrivateMsgModel> list;
}
