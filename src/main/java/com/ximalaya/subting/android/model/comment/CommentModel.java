/*
 * One comment on a track; every field is boxed and may be null, and parentId points at the comment
 * being replied to.
 */
package com.ximalaya.subting.android.model.comment;

import com.ximalaya.subting.android.model.BaseModel;

public class CommentModel extends BaseModel {
	public Long id;
	/** 声音id */
	public Long track_id;
	/** 用户名 */
	public String nickname;
	/** 用户的头像 */
	public String smallHeader;
	/** 评论内容 */
	public String content;
	/** 显示时间 */
	public Double second;
	/** 唯一标识用户id */
	public Long uid;
	/** 时间 */
	public Long createdAt;
	/** 更新时间 */
	public Long updatedAt;

	// 回复Id
	public Long parentId;

}
