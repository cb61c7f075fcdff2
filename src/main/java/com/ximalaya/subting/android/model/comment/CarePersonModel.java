package com.ximalaya.subting.android.model.comment;

/**
 * 查找用户结果中的一个用户
 */
public class CarePersonModel {
}
