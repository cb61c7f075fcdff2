package com.ximalaya.subting.android.push;

/**
 * Filled from the push message JSON; the receiver reads only message.
 */
public class PushModel {

    public int nType = 0;

    public int messageType; // 消息类型
    public String activityName; //活动命名
    public int activityId; //活动id

    public String title; //标题
    public String message; //消息内容
    public long albumId; //专辑id
    public long trackId; //声音id
    public long uid;
    public String url;
}
