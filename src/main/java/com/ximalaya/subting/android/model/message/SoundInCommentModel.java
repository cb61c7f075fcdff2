/*
 * Describes the sound a comment belongs to and, when there is one, the parent comment being
 * replied to. The data is exposed both as public fields and through plain getters and setters.
 */
package com.ximalaya.subting.android.model.message;

import com.ximalaya.subting.android.model.BaseModel;

public class SoundInCommentModel extends BaseModel {
	/**
	 * Boxed types let each field stay null when no value was set; unboxing a null into a long or
	 * double throws.
	 */
	public Long trackId;

	public String trackTitle;

	public Long trackUid;

	public String trackNickname;

	public String trackCoverPath;

	public Long commentId;

	public Double second;

	public Long pCommentId; // 父评论id，如果有该字段，则current_user表示对方（发评论者）

	/**
	 * Content of the parent comment; it goes together with pCommentId.
	 */
	public String pCommentContent;

	public Long getTrackId() {
		return trackId;
	}

	public void setTrackId(Long trackId) {
		this.trackId = trackId;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

	public Long getTrackUid() {
		return trackUid;
	}

	public void setTrackUid(Long trackUid) {
		this.trackUid = trackUid;
	}

	public String getTrackNickname() {
		return trackNickname;
	}

	public void setTrackNickname(String trackNickname) {
		this.trackNickname = trackNickname;
	}

	public String getTrackCoverPath() {
		return trackCoverPath;
	}

	public void setTrackCoverPath(String trackCoverPath) {
		this.trackCoverPath = trackCoverPath;
	}

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public Double getSecond() {
		return second;
	}

	public void setSecond(Double second) {
		this.second = second;
	}

	/**
	 * The accessor names say Pcomment while the field is pCommentId; both accessors read and write
	 * that same field.
	 */
	public Long getPcommentId() {
		return pCommentId;
	}

	public void setPcommentId(Long pcommentId) {
		this.pCommentId = pcommentId;
	}

	public String getPcommentContent() {
		return pCommentContent;
	}

	public void setPcommentContent(String pcommentContent) {
		this.pCommentContent = pcommentContent;
	}

}
