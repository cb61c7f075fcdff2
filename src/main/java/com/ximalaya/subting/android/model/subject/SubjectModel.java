/*
 * Holds a topic's covers, text, owner details and release time, and orders topics by release time
 * through compareTo.
 */
package com.ximalaya.subting.android.model.subject;

import com.ximalaya.subting.android.model.BaseModel;

//专题
public class SubjectModel extends BaseModel implements Comparable<SubjectModel>{
	public String	coverPathSmall;
	public String	coverPathBig;
	public String	title;
	public String	intro;
	public long		uid;
	public long		releasedAt; // 发布时间
	public long		subjectId;
	public int		contentType;
	public String	smallLogo; // 主播头像
	public String	nickname;
	public String	personalSignature;//主播简介

	// 按发布时间倒序排列，null排在后面
	@Override
	public int compareTo(SubjectModel another) {
			if(another != null) {
					// E.g. 200 against 100 returns -1, so the later release sorts first; equal
					// times return 0.
					if(this.releasedAt > another.releasedAt) {
							return -1;
					}else if (this.releasedAt == another.releasedAt) {
							return 0;
					}else {
							return 1;
					}
			}else {
					return 1;
			}
	}
}
