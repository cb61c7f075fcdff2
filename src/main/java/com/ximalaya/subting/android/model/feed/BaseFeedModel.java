/*
 * Wraps a feed entry's list of child sounds; the getter returns the field itself, which is null
 * until it is set.
 */
package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * 通知页中的一条动态
 */
public class BaseFeedModel {
	public List<ChildFeedModel> childFeedList;

	public List<ChildFeedModel> getChildFeedList() {
		return childFeedList;
	}
}
