/*
 * One page of user profiles built on the shared list base model.
 */
package com.ximalaya.subting.android.model.personal_info;

import com.ximalaya.subting.android.model.BaseListModel;

import java.util.List;

public class UserList extends BaseListModel {

	public List<UserInfoModel> list;
}
