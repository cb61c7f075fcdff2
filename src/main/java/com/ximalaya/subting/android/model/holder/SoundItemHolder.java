/*
 * Caches the child views of one sound list row. Both getView overloads build the same holder from
 * the same layout and tag the row with it. They differ only in how the layout is inflated: with no
 * parent, or against a given parent without attaching to it.
 */
package com.ximalaya.subting.android.model.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;

public class SoundItemHolder {

	public RelativeLayout root;
	public TextView updateAt;
	/**
	 * 节目封面
	 */
	public ImageView cover;

	/**
	 * 节目名称
	 */
	public TextView title;

	/**
	 * 播放数
	 */
	public TextView playCounts;

	/**
	 * 节目时长
	 */
	public TextView length;
	
	
	public ImageView download;
	
	/**
	 * Neither getView sets this, so it stays 0 until the caller assigns it.
	 */
	public int position;
	
	

	/**
	 * Inflates with no parent, so the layout parameters declared on the root are dropped.
	 */
	public static View getView(Context context) {
		View view = View.inflate(context, R.layout.sounds_list_item, null);
		SoundItemHolder holder = new SoundItemHolder();
		holder.root = (RelativeLayout)view.findViewById(R.id.container_layout);
		holder.updateAt = (TextView) view.findViewById(R.id.update_at);
		holder.cover = (ImageView) view.findViewById(R.id.sounds_image);
		holder.title = (TextView) view.findViewById(R.id.sounds_name);
		holder.playCounts = (TextView) view.findViewById(R.id.playtimes);
		holder.length = (TextView) view.findViewById(R.id.alltime);
		holder.download=(ImageView) view.findViewById(R.id.down_btn);
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Uses the parent's context and layout parameters but passes false, so the caller adds the row
	 * to the parent. Keep both overloads in step when the layout ids change.
	 */
	public static View getView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sounds_list_item, parent , false);
		SoundItemHolder holder = new SoundItemHolder();
		holder.root = (RelativeLayout)view.findViewById(R.id.container_layout);
		holder.updateAt = (TextView) view.findViewById(R.id.update_at);
		holder.cover = (ImageView) view.findViewById(R.id.sounds_image);
		holder.title = (TextView) view.findViewById(R.id.sounds_name);
		holder.playCounts = (TextView) view.findViewById(R.id.playtimes);
		holder.length = (TextView) view.findViewById(R.id.alltime);
		holder.download=(ImageView) view.findViewById(R.id.down_btn);
		view.setTag(holder);
		return view;
	}


}
