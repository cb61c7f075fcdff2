/*
 * Shows a recommended album list, reusing the item_album_other_list row layout with the remove
 * button always hidden and the album count always visible. getView binds the title, the source
 * nickname, the track count, the album_cover_path_86 cover and a new-content badge, and caches the
 * child views in a ViewHolder tag. No click handling is attached to rows here.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

/**
 * 精选推荐
 *
 */
public class AlbumSelectedAdapter extends BaseAdapter {
	
	public List<AlbumModel> list;
	
	private Context mContext;
	
	private ImageView emptyView;
	
	private static class ViewHolder {
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumAuthorTextView;
		LinearLayout actionTextView;
		TextView albumNumTextView;
		TextView albumUpdateTextView;
		
		ImageView albumUpdataImageView;
		
		AlbumModel info;
		int position;
	}

	/**
	 * The list is held by reference and may be null; getCount and getItem both handle a null list.
	 */
	public AlbumSelectedAdapter(Context con, List<AlbumModel> list) {
		mContext = con;
		this.list = list;
	}
	/**
	 * Builds rows the same way as the two-argument form, and also keeps emptyView.
	 */
	public AlbumSelectedAdapter(Context con, List<AlbumModel> list,ImageView emptyView,boolean flag) {
		mContext = con;
		this.list = list;
		this.emptyView = emptyView;
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public AlbumModel getItem(int position) {
		// A null list or an out-of-range position gives a new empty AlbumModel, so getView binds
		// blank fields instead of throwing.
		return list != null && position < list.size() ? list.get(position) : new AlbumModel();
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
			convertView = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(R.layout.item_album_other_list, (RelativeLayout)convertView,true);
			mViewHolder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
			mViewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.album_name);
			mViewHolder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
			mViewHolder.actionTextView = (LinearLayout) convertView.findViewById(R.id.download_del_btn);
			mViewHolder.albumNumTextView = (TextView) convertView.findViewById(R.id.album_num);
			mViewHolder.albumUpdateTextView = (TextView) convertView.findViewById(R.id.album_update);
			mViewHolder.albumUpdataImageView = (ImageView) convertView.findViewById(R.id.album_updata);
			
			// Set only when a row is inflated and never changed after, so every row, new or
			// recycled, keeps the button hidden and the count shown.
			mViewHolder.actionTextView.setVisibility(View.INVISIBLE);
			mViewHolder.albumNumTextView.setVisibility(View.VISIBLE);
			convertView.setTag(mViewHolder);
		}
		else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		AlbumModel info = getItem(position);
		mViewHolder.albumNameTextView.setText(info.title);
		// An album whose nickname is "abc" and whose tracks_counts is 30 reads "来自   abc" and "节目数
		// 30".
		mViewHolder.albumAuthorTextView.setText("来自   "+info.nickname);
		mViewHolder.albumNumTextView.setText("节目数  "+info.tracks_counts);
		
		ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView, info.album_cover_path_86,
				R.drawable.image_default_album_s);
		
		mViewHolder.info = info;
		mViewHolder.actionTextView.setTag(mViewHolder);
		mViewHolder.position = position;
		
		// Both branches are needed because a recycled row keeps the badge state of its previous
		// item.
		if (info.hasNew) {
			mViewHolder.albumUpdataImageView.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.albumUpdataImageView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Drops the adapter's reference to the context, which getView and showToast both use.
	 */
	public void releseData(){
		mContext = null;
	}

}
