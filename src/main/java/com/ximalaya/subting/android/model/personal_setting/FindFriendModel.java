package com.ximalaya.subting.android.model.personal_setting;

/**
 * 找朋友列表中的一个用户
 */
public class FindFriendModel {
}
