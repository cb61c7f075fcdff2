/*
 * Binds album search results to rows showing cover, title and track count. The list is typed
 * Object, so each item is cast to AlbumModelNew when bound, and child views are cached in a tagged
 * ViewHolder.
 */
package com.ximalaya.subting.android.adapter.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

/**
 * 搜索页的专辑搜索结果adapter（列表项为AlbumModelNew）
 */
public class SearchAlbumAdapter extends BaseAdapter {

	private Activity mActivity;
	private List<Object> mItems;

	public SearchAlbumAdapter(BaseFragment frg, List<Object> items) {
		// The activity is read once here, so the fragment must already be attached; otherwise it
		// is null and inflating rows later fails.
		mActivity = frg.getActivity();
		mItems = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mItems == null ? 0 : mItems.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.search_album_list_item, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.search_album_cover);
			holder.title = (TextView) convertView.findViewById(R.id.search_album_title);
			holder.tracks = (TextView) convertView.findViewById(R.id.search_album_tracks);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every item must be an AlbumModelNew, or this cast throws ClassCastException.
		AlbumModelNew album = (AlbumModelNew) getItem(position);
		holder.title.setText(album.title);
		// The label is followed by three spaces and the count, e.g. a count of 12 ends in "   12".
		holder.tracks.setText("节目数   " + album.getTrackCounts());
		ImageManager2.from(mActivity).displayImage(holder.cover, album.cover_path, R.drawable.image_default_album_s);
		return convertView;
	}

	private static class ViewHolder {
		ImageView cover;
		TextView title;
		TextView tracks;
	}
}
