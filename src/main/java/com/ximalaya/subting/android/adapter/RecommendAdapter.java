/*
 * Binds Recommend items to rows. Each row's child views are cached in a ViewHolder stored as the
 * view's tag, and the cover is loaded through ImageManager2 with a default drawable.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

/**
 * 应用推荐列表的adapter：图标、名称、描述
 */
public class RecommendAdapter extends BaseAdapter {

	private Context mContext;
	private List<Recommend> mList;

	public RecommendAdapter(Context context, List<Recommend> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list is reported as zero rows, so getItem is only asked for positions that exist.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Recommend getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and tagged with its holder; recycled rows read that tag back, so
		// every row given to this adapter must carry one.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recommend_app_list_item, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.recommend_app_cover);
			holder.name = (TextView) convertView.findViewById(R.id.recommend_app_name);
			holder.description = (TextView) convertView.findViewById(R.id.recommend_app_description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Recommend recommend = getItem(position);
		holder.name.setText(recommend.name);
		holder.description.setText(recommend.description);
		// Image loading goes to ImageManager2, with image_default as the fallback drawable, for
		// each bind of a new or recycled row.
		ImageManager2.from(mContext).displayImage(holder.cover, recommend.cover, R.drawable.image_default);
		return convertView;
	}

	/**
	 * Holds the three child views, looked up once per inflated row.
	 */
	private static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView description;
	}
}
