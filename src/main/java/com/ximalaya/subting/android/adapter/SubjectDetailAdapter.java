/*
 * Fills a ListView with either album rows or sound rows, chosen once by the type given to the
 * constructor, from one shared list of untyped items. getView sends each row to one of two
 * builders. Each builder gets a row from its holder class, attaches a click listener only when the
 * row is first created, and rebinds the row's data on every call. Album rows toggle a favorite
 * through AlbumCollectManager and keep the flag on the model. Sound rows start a download and
 * highlight the track that PlayListControl reports as current. updateItem redraws one visible
 * album row in place.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.holder.AlbumItemHolder;
import com.ximalaya.subting.android.model.holder.SoundItemHolder;
import com.ximalaya.subting.android.model.sound.SoundInfoNew;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class SubjectDetailAdapter extends BaseAdapter {
	private int mContentType; // 1 albums; 2 sounds
	/**
	 * Holds AlbumModelNew objects in album mode and SoundInfoNew objects in sound mode; the
	 * builders cast without checking, so the contents must match mContentType.
	 */
	private List<Object> mItems;
	private Activity mContext;
	/**
	 * Kept so updateItem can reach the child view already drawn for a position.
	 */
	private ListView mListView;
	private AlbumCollectManager mManager;

	public SubjectDetailAdapter(Activity context, ListView listview, int type,
			List<Object> list) {
		mListView = listview;
		mContext = context;
		mContentType = type;
		mItems = list;
		mManager = AlbumCollectManager.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Fits album mode only, because it casts the child's tag to AlbumItemHolder and the item to
	 * AlbumModelNew; positions outside 0..getCount()-1 are ignored.
	 */
	public void updateItem(int position) {

		if (position>= 0 && position < getCount()) {
			// Turns an adapter position into a child index: with first visible position 5 and one
			// header, firstPos is 4, so position 6 maps to child 2; a row scrolled off screen
			// gives a null child and is skipped.
			int firstPos = mListView.getFirstVisiblePosition()- mListView.getHeaderViewsCount();
			View v = mListView.getChildAt(position - firstPos);
			if (v != null) {
				AlbumItemHolder holder = (AlbumItemHolder) v.getTag();
				if (holder != null) {
					AlbumModelNew model = (AlbumModelNew) mItems.get(position);
					holder.collect.setVisibility(View.VISIBLE);
					holder.collect.setChecked(model.isFavorite);
				}
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Any type other than 1 or 2 only logs, and the convertView passed in, possibly null, is
		// returned unchanged.
		if (mContentType == 1)
			convertView = getAlbumView(position, convertView, parent);
		else if (mContentType == 2)
			convertView = getSoundView(position, convertView, parent);
		else
			Log.e("", "Xm wrong content type " + mContentType);

		return convertView;
	}

	private View getAlbumView(int position, View convertView, ViewGroup parent) {

		AlbumModelNew model = (AlbumModelNew) mItems.get(position);
		if (convertView == null) {
			convertView = AlbumItemHolder.getView(mContext);
			AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
			// Attached once per created row; it reads the model from the button's tag at click
			// time, so a recycled row acts on whichever item was bound to it last.
			holder.collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton btn = (ToggleButton) v;

					// R.string.app_name serves only as a tag key; getAlbumView stores the current
					// model under it on every bind.
					AlbumModelNew amn = (AlbumModelNew) v.getTag(R.string.app_name);

					if (amn != null) {
						if (amn.isFavorite)
							mManager.cancelAlbum(ModelHelper.toAlbumModel(amn));
						else
							mManager.collectAlbum(ModelHelper.toAlbumModel(amn));
						// The model's own flag is flipped after the manager call, so later rebinds
						// and updateItem show the new state.
						amn.isFavorite = !amn.isFavorite;
						btn.setChecked(amn.isFavorite);
					}
				}
			});
		}

		AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
		ImageManager2.from(mContext).displayImage(holder.cover,model.coverLarge, R.drawable.image_default_album_l);
		holder.name.setText(model.title);
		holder.playCount.setText("" + model.playsCounts);
		holder.collectCount.setVisibility(View.GONE);
		// The label reads "last updated", followed by the date in yyyy-MM-dd form.
		holder.updateAt.setText("最后更新 "+ ToolUtil.formatTime(model.updatedAt,"yyyy-MM-dd"));
		holder.collect.setTag(R.string.app_name, model);
		holder.collect.setChecked(model.isFavorite);
		return convertView;
	}

	private View getSoundView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = SoundItemHolder.getView(mContext);
			SoundItemHolder holder = (SoundItemHolder) convertView.getTag();
			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the holder from the button tag and the item from holder.position, both
					// refreshed on each bind, so the download uses the row's current sound.
					SoundItemHolder holder = (SoundItemHolder) v
							.getTag(R.string.app_name);

					if (holder != null) {
						SoundInfoNew model = (SoundInfoNew) mItems.get(holder.position);
						if (model != null) {
							DownloadTask dt = new DownloadTask(ModelHelper.toSoundInfo(model));
							DownLoadTools dTools = DownLoadTools.getInstance();
							dTools.goDownload(dt, mContext.getApplicationContext());
							dTools.release();
						}
					}
				}
			});
		}

		SoundItemHolder holder = (SoundItemHolder) convertView.getTag();
		SoundInfoNew model = (SoundInfoNew) mItems.get(position);
		holder.cover.setTag(R.id.default_in_src, true);
		ImageManager2.from(mContext).displayImage(holder.cover,model.coverSmall,R.drawable.sound_default_header_v2);
		holder.title.setText(model.title);
		holder.playCounts.setText("" + model.playsCounts);
		holder.length.setText(ToolUtil.formatTime(model.duration));
		holder.updateAt.setVisibility(View.GONE);

		// Playing rows get the playing background and an icon-prefixed title; other rows get the
		// normal background and plain title, which also clears a recycled row's old highlight.
		if (isPlaying(model.id)) {
			holder.root.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
			showPlayIcon(holder.title,model.title);
		} else {
			holder.root
					.setBackgroundResource(R.drawable.bg_feed_list_seletor);
			holder.title.setText(model.title);
		}

		// Read by the download listener at click time to find this row's item.
		holder.position = position;

		holder.download.setTag(R.string.app_name, holder);

		return convertView;
	}
	
	/**
	 * True only when a current sound exists and its trackId equals the given id; with no current
	 * sound it returns false.
	 */
	public boolean isPlaying(long trackId) {
		return (PlayListControl.getPlayListManager().getCurSound() != null
				&& (trackId == PlayListControl.getPlayListManager()
						.getCurSound().trackId));
	}
	
	private void showPlayIcon(TextView textview, String title) {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.bg_playing);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());// 这一步必须要做,否则不会显示.
		// The ImageSpan covers the six characters of "[play]", indices 0 to 5, so the icon is
		// drawn in their place directly before the title.
		SpannableString spannable = new SpannableString("[play]" + title);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, 0, "[play]".length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		textview.setText(spannable);
	}
}
