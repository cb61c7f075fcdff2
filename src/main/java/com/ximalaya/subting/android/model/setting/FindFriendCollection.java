/*
 * BaseModel subclass holding two separate FindFriendModel lists, hotUsersList and unfollowList;
 * both stay null until assigned.
 */
package com.ximalaya.subting.android.model.setting;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.personal_setting.FindFriendModel;

import java.util.List;

public class FindFriendCollection extends BaseModel{

	public List<FindFriendModel> hotUsersList;
	public List<FindFriendModel> unfollowList;
	
}
