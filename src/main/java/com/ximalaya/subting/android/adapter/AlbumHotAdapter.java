/*
 * Feeds a list of HotAlbum items, binding each row's title, cover image and a selected-flag icon.
 * getView inflates item_hot_album for each new row, sizes the cover square and its click
 * background from the screen width, and caches the child views in a ViewHolder stored as the
 * view's tag so recycled rows skip the lookups.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class AlbumHotAdapter extends BaseAdapter {
	
	private List<HotAlbum> list;
	private Context mContext;
	
	private static class ViewHolder {
		RelativeLayout mainContainer;
		RelativeLayout clickBgRelativeLayout;
		ImageView albumImageImageView;
		TextView playTimesTextView;
		TextView albumAuthorTextView;
		ImageView selectedFlagImageView;
	}

	/**
	 * The context must be an Activity, because getView casts it to one to read the screen width;
	 * any other context throws ClassCastException when the first row is inflated.
	 */
	public AlbumHotAdapter(Context context, List<HotAlbum> list) {
		this.list = list;
		this.mContext = context;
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
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_album, parent, false);
			mViewHolder.clickBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.click_bg);
			mViewHolder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
			mViewHolder.playTimesTextView = (TextView) convertView.findViewById(R.id.play_times);
			mViewHolder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
			mViewHolder.selectedFlagImageView = (ImageView) convertView.findViewById(R.id.selected_album_flag);
			// Sizing happens only when a row is inflated, since a recycled view keeps the layout
			// params it was given then.
			ViewGroup.LayoutParams lp = mViewHolder.albumImageImageView.getLayoutParams();
			// The width allows two columns and three 8dp gaps: with a 1080px-wide screen and
			// dp2px(mContext, 8) returning 24, the width is (1080 - 72) / 2 = 504px, so the cover
			// is 504 by 504.
			int lpWidth = (ToolUtil.getScreenWidth((Activity)mContext) - ToolUtil.dp2px(mContext, 8) * 3)/2;
			lp.width = lpWidth;
			lp.height = lpWidth;
			mViewHolder.albumImageImageView.setLayoutParams(lp);
			lp = mViewHolder.clickBgRelativeLayout.getLayoutParams();
			lp.width = lpWidth;
			// The click background is 22dp taller than the cover; if dp2px returns 66 for 22, it
			// is 504 by 570.
			lp.height = lpWidth +  ToolUtil.dp2px(mContext, 22);
			mViewHolder.clickBgRelativeLayout.setLayoutParams(lp);
			convertView.setTag(mViewHolder);
			Logger.log("convertView new " + convertView.toString());
		}
		else
		{
			Logger.log("convertView 重用 " + convertView.toString());
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		HotAlbum info = (HotAlbum) getItem(position);
		mViewHolder.albumAuthorTextView.setText(info.title);

		ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView,info.coverSmall,
				R.drawable.image_default_album_l);
		
		// Both branches are needed because a recycled row keeps the visibility set for its
		// previous item; INVISIBLE keeps the icon's space so the row does not shift.
		if(info.selected){
			mViewHolder.selectedFlagImageView.setVisibility(View.VISIBLE);
		}else{
			mViewHolder.selectedFlagImageView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	

}
