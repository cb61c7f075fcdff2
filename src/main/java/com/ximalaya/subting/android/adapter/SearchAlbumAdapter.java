/*
 * A list adapter for album search results: each row shows the cover, title and track count from a
 * SearchAlbum. Rows reuse a ViewHolder kept in the view tag.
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
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

/**
 * 
 * 专辑搜索结果
 * 
 */
public class SearchAlbumAdapter extends BaseAdapter {
	
	/**
	 * The list must be non-null, because getCount reads its size directly.
	 */
	public SearchAlbumAdapter(Context con, List<SearchAlbum> list) {
		mContext = con;
		this.list = list;
	}
    private  List<SearchAlbum> list;
	private Context mContext;
    @Override
    public int getCount() {
    	return list.size();
    }
    @Override
    public Object getItem(int position){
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
    		mViewHolder= new  ViewHolder();
    		// Inflates against the parent without attaching, so the parent's layout params apply
    		// and the ListView adds the row itself.
    		convertView = LayoutInflater.from(mContext).inflate(R.layout.findingalbum_list, parent, false);
    		
    		mViewHolder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
    		mViewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.album_name);
    		mViewHolder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
    		// The update marker is made invisible rather than gone, so the row keeps the marker's
    		// space.
    		convertView.findViewById(R.id.album_update_new).setVisibility(View.INVISIBLE);
    		convertView.setTag(mViewHolder);
    	}else{
    		mViewHolder  = (ViewHolder) convertView.getTag();
    	}
    	
    	SearchAlbum info = (SearchAlbum) getItem(position);
    	mViewHolder.albumNameTextView.setText(info.title);
    	// The second line shows the track count, labelled with its text prefix, not an author.
    	mViewHolder.albumAuthorTextView.setText("节目数   "+info.tracks);
	      ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView, info.cover_path, R.drawable.image_default_album_s);
    	
    	return convertView;
    	
    }
	    
    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
    	ImageView albumImageImageView ;
    	TextView albumNameTextView;
    	TextView albumAuthorTextView;
    	ImageView unpdateView;
	}
}
