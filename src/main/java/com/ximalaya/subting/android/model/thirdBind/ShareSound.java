/*
 * Extends ThirdShare's content with a share's uuid, nickname, play URL, cover URL and audio URL.
 */
package com.ximalaya.subting.android.model.thirdBind;

/**
 * 分享接口返回信息
 */
public class ShareSound extends ThirdShare {
    public String uuid;
    public String nickname; //昵称
    public String url; //声音播放url
    public String picUrl; //声音的封面图片url
    public String audioUrl;

}
