/*
 * Plain public-field holder for a user record: profile text, counts, follow flags and display
 * strings, with no methods.
 */
package com.ximalaya.subting.android.model.search;

public class SearchPerson {

    /**
     * Stored as a String, unlike the long last_update and create_time fields below.
     */
    public String updated_at;
    public String nickname;
    public String gender;
    public String province;
    public String intro;
    public long uid;
    public int tracks_counts;
    public long last_update;
    public String logoPic;
    public String smallPic;
    public int followers_counts;
    public int followings_counts;
    public long create_time;

    public boolean be_followed;
    public boolean is_follow;
    public boolean isVerified;
    public String pTtitle;
    public String personDescribe;

}
