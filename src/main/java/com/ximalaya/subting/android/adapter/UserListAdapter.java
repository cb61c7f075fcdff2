/*
 * Shows a list of PeopleModel entries, each row with an avatar, nickname, album count and an
 * optional intro. getView inflates users_list only when no row is given for reuse. It caches the
 * child views in a ViewHolder stored as the row's tag, and on recycled rows it reads that holder
 * back before rebinding.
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
import com.ximalaya.subting.android.model.submodel.PeopleModel;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
	private Context mContext;
	private List<PeopleModel> mList;

	/**
	 * The list is kept by reference, so later changes to it show once the adapter is notified.
	 */
	public UserListAdapter(Context context, List<PeopleModel> list) {
		mContext = context;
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

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		ImageView itemImageView;
		TextView nameTextView;
		ImageView flagImageView;
		TextView introTextView;
		TextView numTextView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.users_list, null);

			mViewHolder.itemImageView = (ImageView) convertView.findViewById(R.id.users_image);
			mViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.users_name);
			mViewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.new_image_flag);
			mViewHolder.introTextView = (TextView) convertView.findViewById(R.id.users_intro);
			mViewHolder.numTextView = (TextView) convertView.findViewById(R.id.users_tracks);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		PeopleModel info = (PeopleModel) getItem(position);
		mViewHolder.nameTextView.setText(""+info.nickname);
		// The label means "number of programs", followed by the user's albums count.
		mViewHolder.numTextView.setText("节目数 "+info.albums);
		// A null description sets empty text, so a recycled row does not keep the previous user's
		// intro.
		if(info.personDescribe!=null){
			mViewHolder.introTextView.setText(info.personDescribe);
		} else {
			mViewHolder.introTextView.setText("");
		}
		// Loads the avatar from mediumLogo, with image_default_userimage passed as the default
		// drawable.
		ImageManager2.from(mContext).displayImage(mViewHolder.itemImageView,
				info.mediumLogo, R.drawable.image_default_userimage);


		return convertView;
	}
}
