/*
 * One user's feed item with a list of FeedData entries and a playing flag; it extends no base
 * class.
 */
package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * 朋友圈动态播放 model
 *
 * 
 */
public class FeedModel {
		public String id;
		/** 用户的名字 */
		public String nickName;
		/** 用户id */
		public long uid;
		/** 用户头像 */
		public String imagePath;
		/** 用户说的话（时间） */
		public String timeLine;
		public String type;
		public long createdAt;
		public List<FeedData> datas;
		
		public boolean is_playing;
		
		/**如果是专辑feed，判断此专辑是不是当前主播创建的*/
		public boolean isCreateAlbum;
}
