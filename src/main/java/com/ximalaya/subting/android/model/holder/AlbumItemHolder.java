/*
 * Holds the views of one album list row so an adapter can reuse them: getView inflates the row
 * layout, looks up each child view once and stores the holder as the row's tag.
 */
package com.ximalaya.subting.android.model.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ximalaya.subting.android.R;

/**
 * 专辑列表项
 */
public class AlbumItemHolder{

	/**
	 *专辑封面
	 */
	public ImageView cover;
	
	/**
	 * 专辑名称
	 */
	public TextView name;
	
	/**
	 * 播放量
	 */
	public TextView playCount;
	
	/**
	 * 收藏量
	 */
	public TextView collectCount;

	public TextView updateAt;
	
	public ToggleButton collect;
	
	public ImageView complete;
	
	

	/**
	 * Inflates with a null parent, so the row root's layout parameters are not applied; callers
	 * get the holder back through the view's getTag.
	 */
	public static View getView(Context context){
		View view = View.inflate(context, R.layout.album_list_item, null);
		AlbumItemHolder holder = new AlbumItemHolder();
		holder.cover = (ImageView)view.findViewById(R.id.album_image);
		holder.name = (TextView)view.findViewById(R.id.album_name);
		holder.playCount = (TextView)view.findViewById(R.id.play_count);
		holder.collectCount = (TextView)view.findViewById(R.id.collect_count);
		holder.updateAt = (TextView)view.findViewById(R.id.update_at);
		holder.collect=(ToggleButton) view.findViewById(R.id.collect);
		holder.complete=(ImageView) view.findViewById(R.id.album_complete);
		view.setTag(holder);
		return view;
	}

}
