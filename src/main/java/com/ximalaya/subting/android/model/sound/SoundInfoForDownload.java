/*
 * Holds one track's fields as public values, including orderNum and downloadUrl alongside the two
 * play URLs.
 */
package com.ximalaya.subting.android.model.sound;

public class SoundInfoForDownload {
    public long trackId;
    public String title;
    public int playtimes;
    public String coverSmall;
    public String playUrl32;
    public String playUrl64;
    public long duration;
    public long createdAt;
    public long albumId;
    public int orderNum;
    public String downloadUrl;
}
