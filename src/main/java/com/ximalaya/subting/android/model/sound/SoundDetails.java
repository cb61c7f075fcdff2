/*
 * Extends SoundInfo with a track's full detail: tags, category, intros, processing state,
 * visibility, reference user, blocks, first comment, sizes and lyric, plus a copy constructor.
 */
package com.ximalaya.subting.android.model.sound;

import java.util.List;

public class SoundDetails extends SoundInfo {
	public String tags;
	public String coverLarge;
	public int categoryId;
	public String categoryName;
	public String intro;
	public String rich_intro;
	public int processState;
	public boolean isPublic;
	public int opType;
	public long refUid;
	public String refNickname;
	public String refSmallLogo;
	public List<Integer> trackBlocks;
	public Comment firstComment = null;
	public long mp3size_32;
	public long mp3size_64;
	public String lyric;
	
	public String commentContent;
	public String commentId;
	
	public SoundDetails(){
		super();
	}

	/**
	 * Inherited fields come from SoundInfo's copy constructor; the assignments below copy
	 * references, so trackBlocks and firstComment end up shared between both objects rather than
	 * cloned.
	 */
	public SoundDetails(SoundDetails detail) {
		super(detail);
		tags = detail.tags;
		coverLarge = detail.coverLarge;
		categoryId = detail.categoryId;
		categoryName = detail.categoryName;
		intro = detail.intro;
		processState = detail.processState;
		isPublic = detail.isPublic;
		opType = detail.opType;
		refUid = detail.refUid;
		refNickname = detail.refNickname;
		refSmallLogo = detail.refSmallLogo;
		
		commentContent = detail.commentContent;
		commentId = detail.commentId;
		trackBlocks = detail.trackBlocks;
		firstComment = detail.firstComment;
	}
}
