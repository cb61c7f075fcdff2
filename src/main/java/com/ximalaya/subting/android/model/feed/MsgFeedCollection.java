/*
 * Holds one page of notifications, with every count kept as a string, so callers must parse them
 * before doing arithmetic. The fields are public and are also exposed through plain getters and
 * setters that read and write them directly, so both paths see the same state.
 */
package com.ximalaya.subting.android.model.feed;

import com.ximalaya.subting.android.model.BaseModel;

import java.util.List;

/**
 * 通知页
 */
public class MsgFeedCollection extends BaseModel {
	/** 总页数 */
	public String totalSize;
	/** 当前页数 */
	public String currentSize;
	/** 默认每页条数 */
	public String pageSize;
	/** 无阅读信息个数 */
	public String noReadNum;
	/** 删除信息个数 */
	public String delNum;
	/** 最新一页通知信息 */
	public List<BaseFeedModel> feedData;

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(String currentSize) {
		this.currentSize = currentSize;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public String getNoReadNum() {
		return noReadNum;
	}

	public void setNoReadNum(String noReadNum) {
		this.noReadNum = noReadNum;
	}

	public String getDelNum() {
		return delNum;
	}

	public void setDelNum(String delNum) {
		this.delNum = delNum;
	}

	/**
	 * Returns the very list stored in feedData, not a copy, so changes made through it show up in
	 * this model.
	 */
	public List<BaseFeedModel> getBaseFeedList() {
		return feedData;
	}

	/**
	 * Stores the caller's list itself in feedData; passing null clears it.
	 */
	public void setBaseFeedList(List<BaseFeedModel> baseFeedList) {
		this.feedData = baseFeedList;
	}
}
