/*
 * Binds AlbumModel items to rows that show a title, a track count, a small cover and an update
 * badge. Each new row is a RelativeLayout with findingalbum_list inflated into it, and its child
 * views are cached in a ViewHolder tag. The badge state comes from the AlbumModelManage
 * singleton's isAlbumUpdate check for the bound album.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
	
	private List<AlbumModel> mList;
	private Context mContext;
	
	private static class ViewHolder {
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumAuthorTextView;
		ImageView albumUpdateNew;
	}

	public AlbumListAdapter(Context con, List<AlbumModel> list) {
		mContext = con;
		mList = list;
		
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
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
			// attachToRoot is true, so the inflated layout becomes a child of the new
			// RelativeLayout, and the RelativeLayout is what the list receives.
			convertView = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(R.layout.findingalbum_list, (RelativeLayout)convertView,true);
			mViewHolder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
			mViewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.album_name);
			mViewHolder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
			mViewHolder.albumUpdateNew = (ImageView) convertView.findViewById(R.id.album_update_new);
			convertView.setTag(mViewHolder);
		}
		else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		AlbumModel info = (AlbumModel) getItem(position);
		if(null != info && null != info.title){
			mViewHolder.albumNameTextView.setText(info.title);
		}
		// Shows 节目数 followed by the tracks field, so an album with 12 tracks reads "节目数 12".
		mViewHolder.albumAuthorTextView.setText("节目数 "+info.tracks);
		ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView, info.coverSmall,
				R.drawable.image_default_album_s);
		
		//判断是否是已经更新的状态
		boolean isUpdate = AlbumModelManage.getInstance().isAlbumUpdate(info);
		// Visibility is set in both branches because a recycled row would otherwise keep the badge
		// of the item it showed before.
		if (isUpdate) {
			mViewHolder.albumUpdateNew.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.albumUpdateNew.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

}
