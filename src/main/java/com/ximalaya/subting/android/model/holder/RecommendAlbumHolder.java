/*
 * Caches the views of one recommended-album item: getView inflates the item layout with no parent,
 * fills root, cover, title and play from it, and sets the holder as the view's tag.
 */
package com.ximalaya.subting.android.model.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;

public class RecommendAlbumHolder{
	
	public RelativeLayout root;
	public ImageView cover;
	public TextView  title;
	public ImageView play;
	/**
	 * getView leaves this at 0; the caller assigns it.
	 */
	public int position;
	
	
	public static View getView(Context context){
		View view = View.inflate(context, R.layout.recommend_album_item, null);
		RecommendAlbumHolder holder = new RecommendAlbumHolder();
		holder.root = (RelativeLayout)view.findViewById(R.id.recommend_root);
		holder.cover = (ImageView)view.findViewById(R.id.album_cover);
		holder.title = (TextView)view.findViewById(R.id.album_title);
		holder.play = (ImageView)view.findViewById(R.id.play_or_pause);
		view.setTag(holder);
		return view;
	}
	

}
