/*
 * Base class for sound list adapters; isPlaying compares a track id with the play list manager's
 * current sound and gives false when there is no current sound.
 */
package com.ximalaya.subting.android.adapter;

import android.widget.BaseAdapter;

import com.ximalaya.subting.android.service.play.PlayListControl;

/**
 * 声音列表适配器的基类：判断某条声音是否正在播放
 */
public abstract class BaseListAdapter extends BaseAdapter {

	public boolean isPlaying(long trackId) {
		return PlayListControl.getPlayListManager().getCurSound() != null ? trackId == PlayListControl
				.getPlayListManager().getCurSound().trackId
				: false;
	}

}
