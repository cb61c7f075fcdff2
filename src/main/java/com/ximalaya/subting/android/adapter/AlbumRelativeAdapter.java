/*
 * Shows related albums, each with a cover, a finished badge, a title, a play count, a last-update
 * date and a collect toggle. The toggle adds the album to the collection or removes it through
 * AlbumCollectManager. Rows come from AlbumItemHolder.getView, which returns a view whose tag is
 * its holder. The collect button gets this adapter as its click listener once, when the row is
 * created. Each bind then stores the current AlbumModelNew on the button under the key
 * R.string.app_name, for onClick to read.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.holder.AlbumItemHolder;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class AlbumRelativeAdapter extends BaseAdapter implements View.OnClickListener {
	
	private List<AlbumModelNew> mAlbums;
	private AlbumCollectManager mManager;
	private Context mActivity;
	private ListView mListView;
	
	public AlbumRelativeAdapter(ListView listView, List<AlbumModelNew> albums) {
		this.mListView = listView;
		// The list view's application context is kept rather than the list view's own context. The
		// same manager instance is reused for the collect checks and toggles.
		this.mActivity = listView.getContext().getApplicationContext();
		this.mAlbums = albums;
		mManager = AlbumCollectManager.getInstance(mActivity);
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
		if (convertView == null) {
			convertView = AlbumItemHolder.getView(mActivity);
			AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
			holder.collect.setOnClickListener(this);
		}
		AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
		AlbumModelNew model = mAlbums.get(position);
		
		holder.cover .setTag(com.ximalaya.subting.android.R.id.default_in_src, true);
		// Uses the large cover, and falls back to coverSmall only when coverLarge is null or
		// empty.
		ImageManager2.from(mActivity).displayImage(holder.cover,TextUtils.isEmpty(model.coverLarge)?model.coverSmall:model.coverLarge,
					R.drawable.image_default_album_l);
		

		// The badge shows when either finished field equals 2.
		if(model.is_finished == 2 || model.finished == 2){
			holder.complete.setVisibility(View.VISIBLE);
		}else{
			holder.complete.setVisibility(View.GONE);
		}
		
		if(AlbumCollectManager.getInstance(mActivity.getApplicationContext()).isCollected( ModelHelper.toAlbumModel(model))){
			holder.collect.setChecked(true);
		}else{
			holder.collect.setChecked(false);
		}
		holder.name.setText(model.title);
		holder.playCount.setText("" + model.plays_counts);
		holder.collectCount.setVisibility(View.GONE);
		holder.updateAt.setText("最后更新  " + ToolUtil.formatTime(model.updatedAt, "yyyy-MM-dd"));		
		// This later setChecked, taken from mManager, sets the state the toggle is left showing.
		holder.collect.setChecked(mManager.isCollected(ModelHelper.toAlbumModel(model)));
		
		holder.collect.setTag(R.string.app_name, model);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		AlbumModelNew model = (AlbumModelNew) v.getTag(R.string.app_name);
		if (model != null) {
			boolean collected = mManager.isCollected(ModelHelper.toAlbumModel(model));
			if (collected) {
				mManager.cancelAlbum(ModelHelper.toAlbumModel(model));
			} else {
				mManager.collectAlbum(ModelHelper.toAlbumModel(model));
			}
			// A ToggleButton flips its own checked state before its click listener runs. Setting
			// it again from isFavorite keeps it matched to the collection.
			model.isFavorite = !collected;
			
			if(v instanceof ToggleButton){
				((ToggleButton)v).setChecked(model.isFavorite);
			}

		}
		
	}
}
