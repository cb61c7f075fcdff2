/*
 * Holds one comment on a track in package-private fields, with no accessors or behavior.
 */
package com.ximalaya.subting.android.model.sound;

public class Comment {
	long id;
	long second;
	long track_id;
	long uid;
	String smallHeader;
	String nickname;
	String content;
	long updatedAt;
	long createdAt;
}
