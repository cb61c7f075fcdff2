/*
 * Lists the sounds of one album as rows built by SoundItemHolder, rebinding title, duration, play
 * count, creation time and cover on each getView. The adapter itself is the click listener of
 * every row's download button. getView stores the row position as the button's tag, and onClick
 * reads it back to queue a DownloadTask through DownLoadTools. setAlbumModel supplies the album
 * that goDownLoad hands to ModelHelper along with the sound; until it is called, null is passed.
 */
package com.ximalaya.subting.android.adapter.album;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.BaseListAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.holder.SoundItemHolder;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class SoundsAlbumNewAdapter extends BaseListAdapter implements
		View.OnClickListener {
	/**
	 * Kept by reference; goDownLoad reads it at click time, so changes made to it after binding
	 * affect which sound a position downloads.
	 */
	private List<AlbumSoundModel> list;
	private Context mContext;
	private Activity mActivity;
	private ListView mListView;
	private final String PLAY = "[play]";
	private AlbumModel mAlbumModel;

	public SoundsAlbumNewAdapter(Activity act, ListView listView,
			List<AlbumSoundModel> list) {
		// The application context is used for rows, images and resources.
		mContext = act.getApplicationContext();
		mActivity = act;
		this.list = list;
		mListView = listView;
	}

	public void setAlbumModel(AlbumModel albumModel) {
		this.mAlbumModel = albumModel;
	}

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
		if (convertView == null) {
			convertView = SoundItemHolder.getView(mContext);
		}
		SoundItemHolder mViewHolder = (SoundItemHolder) convertView.getTag();
		// The same adapter instance serves every row; it tells rows apart by the Integer tag set
		// at the end of getView.
		mViewHolder.download.setOnClickListener(this);
		AlbumSoundModel info = (AlbumSoundModel) getItem(position);
		// Playing rows get the playing background and the icon-prefixed title; the else branch
		// resets both for recycled rows.
		if (isPlaying(info.trackId)) {
			mViewHolder.root
					.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
			showPlayIcon(mViewHolder.title, info.title);
		} else {
			mViewHolder.root
					.setBackgroundResource(R.drawable.bg_feed_list_seletor);
			mViewHolder.title.setText(info.title);
		}

		// duration is cast to long before ToolUtil.toTime formats it.
		mViewHolder.length.setText(ToolUtil.toTime((long) info.duration));
		mViewHolder.playCounts.setText("" + info.playtimes);
		mViewHolder.updateAt.setText(ToolUtil.convertL2DFeed(info.createdAt));
		ImageManager2.from(mContext).displayImage(mViewHolder.cover,
				info.coverSmall, R.drawable.sound_default_header_v2);
		// Overwritten on every bind, so a recycled button always carries its current row's
		// position for onClick.
		mViewHolder.download.setTag(position);
		return convertView;
	}

	private void showPlayIcon(TextView textview, String title) {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.bg_playing);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());// 这一步必须要做,否则不会显示.
		// The span covers only the six "[play]" characters, indices 0 to 5, which the icon
		// replaces; the two spaces after it stay visible as a gap before the title.
		SpannableString spannable = new SpannableString("[play]  " + title);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, 0, "[play]".length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		textview.setText(spannable);
	}

	@Override
	public void onClick(View v) {
		// Unboxes the tag set in getView, so every view registered with this listener must carry
		// an Integer tag.
		int position = (Integer) v.getTag();

		// Only the download button is handled; clicks from any other id are ignored.
		switch (v.getId()) {
		case R.id.down_btn:

			goDownLoad(position);
			break;
		}
	}

	/**
	 * Treats the Html image source as a decimal resource id; a non-numeric source makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {

			int id = Integer.parseInt(source);

			// 根据id从资源文件中获取图片对象
			Drawable d = mContext.getResources().getDrawable(id);
			// Gives the drawable its intrinsic size as bounds, since a drawable with empty bounds
			// is not shown.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	/**
	 * Returns null when the list is null or pos is not below its size; otherwise it returns what
	 * DownLoadTools.goDownload reports for the new task built from the sound and mAlbumModel.
	 */
	private DownloadConstants.InsertResult goDownLoad(int pos) {
		DownloadConstants.InsertResult ir = null;
		if (list != null && list.size() > pos) {
			DownloadTask dt = new DownloadTask(ModelHelper.toSoundInfo(
					list.get(pos), mAlbumModel));
			if (dt != null) {
				DownLoadTools dTools = DownLoadTools.getInstance();
				ir = dTools.goDownload(dt,
						(MyApplication) mContext.getApplicationContext());
				dTools.release();
			}
		}
		return ir;
	}
}
