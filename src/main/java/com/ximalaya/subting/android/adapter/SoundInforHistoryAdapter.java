/*
 * A list adapter for the play history screen: each row shows a sound's cover, title, album or
 * uploader name, listened time and duration. The track that PlayListControl reports as current
 * gets a playing icon, an indented title and a highlight background. A shared preference controls
 * whether the listened-time text is visible. Rows reuse a ViewHolder kept in the view tag.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 
 * 播放历史音频适配器
 * 
 */
public class SoundInforHistoryAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference; a null list yields zero rows.
	 */
	public SoundInforHistoryAdapter(Activity con, List<SoundInfo> l) {
		mContext = con;
		list = l;
	}

	private List<SoundInfo> list;
	private Context mContext;

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public SoundInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.play_history, null);

			mViewHolder.itemImageView = (ImageView) convertView
					.findViewById(R.id.sounds_image);
			mViewHolder.usernameTextView = (TextView) convertView
					.findViewById(R.id.username);
			mViewHolder.sflagTV = (TextView) convertView
					.findViewById(R.id.caiORyuan);
			mViewHolder.createTimeTV = (TextView) convertView
					.findViewById(R.id.dtime);
			mViewHolder.soundsNameText = (TextView) convertView
					.findViewById(R.id.sounds_name);
			mViewHolder.playtimesNumTV = (TextView) convertView
					.findViewById(R.id.playtimes_num);
			mViewHolder.alltimeNumTV = (TextView) convertView
					.findViewById(R.id.alltime_num);
			mViewHolder.context = (LinearLayout) convertView
					.findViewById(R.id.context);
			mViewHolder.playingImageView = (ImageView) convertView
					.findViewById(R.id.player_icon);

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		SoundInfo info = getItem(position);
		if (isPlaying(info.trackId)) {
			mViewHolder.soundsNameText.setText("      "+info.title);
			mViewHolder.playingImageView.setVisibility(View.VISIBLE);
			mViewHolder.context.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			mViewHolder.soundsNameText.setText(info.title);
			mViewHolder.playingImageView.setVisibility(View.GONE);
			mViewHolder.context.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
		
		
		// A zero history_duration falls back to the full duration.
		if (info.history_duration != 0) {
			mViewHolder.createTimeTV.setText(ToolUtil.toTimeForHistory(
					info.history_listener, info.history_duration));

		} else {
			mViewHolder.createTimeTV.setText(ToolUtil.toTimeForHistory(
					info.history_listener, info.duration));
		}

		// The "historySwitch" preference defaults to true. When it is off, the time text is made
		// invisible but keeps its space.
		if (SharedPreferencesUtil.getInstance(mContext).getBoolean("historySwitch", true)) {
			mViewHolder.createTimeTV.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.createTimeTV.setVisibility(View.INVISIBLE);
		}
		
		
		// Shows the album name when present, otherwise the uploader's nickname.
		if (!TextUtils.isEmpty(info.albumName)) {
			mViewHolder.usernameTextView.setText(info.albumName);
		} else {
			mViewHolder.usernameTextView.setText(info.nickname);
		}
		
		// Only isPlayTimes can become true here, so the duration line shows only when plays_counts
		// is above zero.
		boolean isPlayTimes = false;
		boolean isLikes = false;
		boolean isComments = false;

		if (info.plays_counts > 0) {
			mViewHolder.playtimesNumTV.setText("" + info.plays_counts);
			mViewHolder.playtimesNumTV.setVisibility(View.VISIBLE);
			isPlayTimes = true;
		}

		// The duration line shows history_duration when it is non-zero, otherwise the full
		// duration. For example, a history_duration of 0 with a duration of 120 displays
		// toTime(120).
		if (isPlayTimes || isLikes || isComments) {
			if (info.history_duration != 0) {
				mViewHolder.alltimeNumTV.setText(""
						+ ToolUtil.toTime((long) info.history_duration));
			} else {
				mViewHolder.alltimeNumTV.setText(""
						+ ToolUtil.toTime((long) info.duration));
			}
			mViewHolder.alltimeNumTV.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.alltimeNumTV.setVisibility(View.GONE);
		}

		ImageManager2.from(mContext).displayImage(mViewHolder.itemImageView,
				info.coverSmall, R.drawable.image_default_border);
		// This flag text is hidden on every row while keeping its space in the layout.
		mViewHolder.sflagTV.setVisibility(View.INVISIBLE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView itemImageView;
		TextView usernameTextView;
		TextView sflagTV;
		TextView createTimeTV;
		TextView soundsNameText;
		TextView playtimesNumTV;
		TextView alltimeNumTV;

		LinearLayout context;
		ImageView playingImageView;
	}

	/**
	 * Returns false when there is no current sound. Otherwise it is true only for a matching
	 * trackId.
	 */
	public boolean isPlaying(long trackId) {
		return PlayListControl.getPlayListManager().getCurSound() != null ? trackId == PlayListControl
				.getPlayListManager().getCurSound().trackId
				: false;

	}

}
