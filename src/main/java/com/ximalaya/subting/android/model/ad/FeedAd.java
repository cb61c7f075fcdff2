/*
 * Feed-stream ad with a name, picture, link, cover and web address.
 */
package com.ximalaya.subting.android.model.ad;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * Feed流广告
 *
 */
public class FeedAd extends BaseModel {

    public String name;

    public String pic_url;

    public String link;

    public String cover;

    public String web_url;
}
