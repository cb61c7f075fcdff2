/*
 * Plain public-field holder with no behaviour: int counts and ids, two boolean flags, long ids and
 * timestamps, and text fields.
 */
package com.ximalaya.subting.android.model.search;

public class SearchAlbum {

    public int category_id;
    public int tracks;
    public int user_source;
    public boolean is_public;
    public boolean is_v;
    public long uid;
    public long id;
    public long updated_at;
    public long created_at;

    public String cover_path;
    public String title;
    public String intro;
    public String nickname;
    public String avatar_path;
}
