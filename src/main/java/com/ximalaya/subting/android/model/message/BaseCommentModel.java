package com.ximalaya.subting.android.model.message;

/**
 * 评论通知中的一条评论
 */
public class BaseCommentModel {
}
