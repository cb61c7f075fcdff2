/*
 * A list adapter for the tracks inside one album. It highlights the playing track and offers a
 * download button on each row. getView builds a row on first use and afterwards rebinds through a
 * cached ViewHolder. The download button's tag holds the row position, which onClick passes to
 * goDownLoad. goDownLoad converts the track with the album set by setAlbumModel into a download
 * task. When that album is set, goDownLoad also logs an analytics event.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 
 * 专辑内音频的适配器
 * 
 */
public class SoundInAlbumAdapter extends BaseListAdapter implements
		View.OnClickListener {

	/**
	 * The list must be non-null, because getCount and getItem use it directly.
	 */
	public SoundInAlbumAdapter(Context context, List<AlbumSoundModel> tlist) {
		mContext = context;
		list = tlist;
	}

	private List<AlbumSoundModel> list;
	private Context mContext;

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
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
			// A RelativeLayout is created as the row root and the layout is inflated into it with
			// attachToRoot true. That is why findViewById below searches inside this wrapper.
			convertView = new RelativeLayout(mContext); 
			LayoutInflater.from(mContext).inflate(R.layout.soundsforfeed_list,
							(ViewGroup) convertView, true);
			mViewHolder.containerLayout = (LinearLayout) convertView
					.findViewById(R.id.container_layout);
			mViewHolder.itemImageView = (ImageView) convertView
					.findViewById(R.id.sounds_image);
			mViewHolder.soundsNameText = (TextView) convertView
					.findViewById(R.id.sounds_name);
			mViewHolder.playtimesTextView = (TextView) convertView
					.findViewById(R.id.playtimes);
			mViewHolder.alltimeTextView = (TextView) convertView
					.findViewById(R.id.alltime);
			mViewHolder.playingImageView = (ImageView) convertView
					.findViewById(R.id.myit_player);
			mViewHolder.downBtn = (ImageView) convertView
					.findViewById(R.id.down_btn);
			// The listener is set once per created row, since the holder and its button come back
			// with recycled rows.
			mViewHolder.downBtn.setOnClickListener(this);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		AlbumSoundModel info = (AlbumSoundModel) getItem(position);
		// The playing row gets a leading-space title, a visible playing icon and the playing
		// background. The other branch undoes each of these, so a recycled row does not keep a
		// stale state.
		if (isPlaying(info.trackId)) {
			mViewHolder.soundsNameText.setText("      "+info.title);
			mViewHolder.playingImageView.setVisibility(View.VISIBLE);
			mViewHolder.containerLayout.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			mViewHolder.soundsNameText.setText(info.title);
			mViewHolder.playingImageView.setVisibility(View.GONE);
			mViewHolder.containerLayout.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
			
		
		mViewHolder.alltimeTextView.setText(ToolUtil.toTime((long)info.duration));
		mViewHolder.playtimesTextView.setText("" + info.playtimes);
		ImageManager2.from(mContext).displayImage(mViewHolder.itemImageView, info.coverSmall, R.drawable.image_default_border);
		// The position is stored for onClick, which casts the tag back to Integer.
		mViewHolder.downBtn.setTag(position);
		return convertView;

	}



	private static class ViewHolder {
		ImageView itemImageView;
		TextView soundsNameText;
		TextView playtimesTextView;
		TextView alltimeTextView;
		LinearLayout containerLayout;
		ImageView playingImageView;
		ImageView downBtn;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.down_btn:
			goDownLoad(position);
			break;
		default:
			break;
		}
	}
	private AlbumModel mAlbumModel;
	
	/**
	 * Call this before any download: goDownLoad passes this album to ModelHelper.toSoundInfo and
	 * needs it for the analytics event.
	 */
	public void setAlbumModel(AlbumModel albumModel){
		mAlbumModel = albumModel;
	}

	private DownloadConstants.InsertResult goDownLoad(int pos) {
		DownloadConstants.InsertResult ir = null;
		// An out-of-range position or a null list returns null without starting anything.
		if ((list != null) && (list.size() > pos)) {
			DownloadTask dt = new DownloadTask(ModelHelper.toSoundInfo(
					list.get(pos), mAlbumModel));
			if (dt != null) {
				DownLoadTools dTools = DownLoadTools.getInstance();
				ir = dTools.goDownload(dt,
						(MyApplication) mContext.getApplicationContext());
				dTools.release();

				// The event is skipped when no album was set. Its label joins the event tag, album
				// title and track title with "::"; for example, tag "home", album "A" and track
				// "B" give "home::A::B".
				if (mAlbumModel != null) {

					MobclickAgent.onEvent(mContext, "download_one_sound",
							AppDataModelManage.getInstance().getEventTag()
									+ "::" + mAlbumModel.title + "::"
									+ list.get(pos).title);
				}

			}
		}
		return ir;
	}
}
