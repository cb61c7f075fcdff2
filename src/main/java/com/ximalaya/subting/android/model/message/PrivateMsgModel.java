package com.ximalaya.subting.android.model.message;

/**
 * 私信列表中的一条私信
 */
public class PrivateMsgModel {
}
