/*
 * Page of talk messages with one other user, identified by toUid.
 */
package com.ximalaya.subting.android.model.message;

import com.ximalaya.subting.android.model.BaseListModel;
import com.ximalaya.subting.android.model.TalkModel;

import java.util.List;

public class TalkModelList extends BaseListModel {

	public long toUid;// 本条私信发送的用户uid

	public boolean isDown; //是否为用户主动请求
	
	public long currentTime;//当前的服务器时间戳
	
	public List<TalkModel> list;
	
	public TalkModelList(){
		
	}
	
	public TalkModelList ( long toUid ) {
		this.toUid = toUid;
	}
	
	/**
	 * Equality rests on toUid alone: two lists with toUid 5 are equal even if their messages and
	 * timestamps differ.
	 */
	@Override
	public boolean equals( Object o ) {
		if( o == null ) {
			return false;
		}
		
		if( this == o ) {
			return true;
		}
		
		if( o instanceof TalkModelList) {
			TalkModelList od = (TalkModelList) o;
			if( od.toUid == toUid ) {
				return true;
			}
		}
		
		return false;
	}
}
