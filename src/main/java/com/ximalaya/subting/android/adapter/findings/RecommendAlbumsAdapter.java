/*
 * Grid adapter for recommended albums: each cell shows a large cover and a title from
 * AlbumModelNew, sized to fit two columns across the screen.
 */
package com.ximalaya.subting.android.adapter.findings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.holder.RecommendAlbumHolder;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 *
 * 猜你喜欢专辑adapter
 *
 */
public class RecommendAlbumsAdapter extends BaseAdapter {

	private List<AlbumModelNew> mAlbums;
	private Context mContext;
	
	public RecommendAlbumsAdapter(Context context, List<AlbumModelNew> list) {
		mContext = context;
		mAlbums = list;
	}

	@Override
	public int getCount() {
		return mAlbums == null ? 0 : mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Sizes are set only when a cell is first created; recycled cells keep them, which works
		// because the screen width does not change between calls.
		if (convertView == null) {
			convertView = RecommendAlbumHolder.getView(mContext);
			RecommendAlbumHolder holder = (RecommendAlbumHolder) convertView.getTag();
			// 调整item和cover的高度
			int width = (ToolUtil.getScreenWidth(mContext) - ToolUtil.dp2px(mContext, 30)) / 2;
			// item比cover高35dp
			int height = width + ToolUtil.dp2px(mContext, 35);
			ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
			// A freshly built root may have no layout params yet, so list-style params are
			// created; otherwise the existing ones are resized.
			if (lp == null) {
				lp = new AbsListView.LayoutParams(width, height);
			} else {
				lp.width = width;
				lp.height = height;
			}
			holder.root.setLayoutParams(lp);
			// The cover is made square at the column width, and its existing params are used
			// without a null check.
			lp = holder.cover.getLayoutParams();
			lp.width = width;
			lp.height = width;
			holder.cover.setLayoutParams(lp);
		} 
 		
		// Binding runs for new and recycled cells alike and overwrites both the cover and the
		// title.
		RecommendAlbumHolder holder = (RecommendAlbumHolder) convertView.getTag();
		AlbumModelNew model = mAlbums.get(position);
		holder.cover.setTag(R.id.default_in_src, true);
		ImageManager2.from(mContext).displayImage(holder.cover, model.coverLarge, R.drawable.recommend_album_default);
		holder.title.setText(model.title);
		return convertView;
	}
}
