package com.ximalaya.subting.android.model;

/**
 * 私信对话中的一条私信
 */
public class TalkModel {
}
