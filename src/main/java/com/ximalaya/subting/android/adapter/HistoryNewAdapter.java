/*
 * A list adapter that shows a user's listening history as sound rows, and lets a row's download
 * button start a download. getView fills each recycled SoundItemHolder row. It asks
 * PlayListControl for the current sound, and gives the matching row a highlight background and an
 * inline play icon. getView also stores the row position as the download button's tag. onClick
 * reads that tag back and passes it to goDownLoad, which wraps the list entry in a DownloadTask
 * for DownLoadTools.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.holder.SoundItemHolder;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 
 * 单项音频的功能
 * 
 */
public class HistoryNewAdapter extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * The list is kept by reference, so the caller must call notifyDataSetChanged after changing
	 * it.
	 */
	public HistoryNewAdapter(Activity con, List<SoundInfo> l) {
		mContext = con;
		list = l;
		
	}
    private  List<SoundInfo> list;
	private Context mContext;
    @Override
    public int getCount() {
    	return list == null ? 0 : list.size();
    }
    @Override
    public SoundInfo getItem(int position){
    			return list.get(position);
    }
    @Override
    public long getItemId(int position) {
    			return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
    	        convertView = SoundItemHolder.getView(mContext);
    	}
    	// The view from SoundItemHolder.getView must carry its holder as the tag; a recycled row
    	// reuses the same holder.
    	SoundItemHolder mViewHolder  = (SoundItemHolder) convertView.getTag();
    	// The listener is set again on every bind. This is harmless because the same adapter
    	// instance is always the listener.
    	mViewHolder.download.setOnClickListener(this);
    	SoundInfo info = getItem(position);

    	if(isPlaying(info.trackId)){
    		mViewHolder.root.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
    		showPlayIcon(mViewHolder.title, info.title);
    	}else{
    		mViewHolder.root.setBackgroundResource(R.drawable.bg_feed_list_seletor);
    		mViewHolder.title.setText(info.title);
    	}
    	
    	mViewHolder.length.setText(ToolUtil.toTime((long) info.duration));
    	mViewHolder.playCounts.setText(info.plays_counts + "");
    	// A zero history_duration falls back to the full duration. For example, history_duration 0
    	// with duration 300 passes 300 to toTimeForHistory.
    	if(info.history_duration != 0){
    		mViewHolder.updateAt.setText(ToolUtil.toTimeForHistory(info.history_listener,info.history_duration));
    	}else{
    		mViewHolder.updateAt.setText(ToolUtil.toTimeForHistory(info.history_listener, info.duration));
    	}
    	ImageManager2.from(mContext).displayImage(mViewHolder.cover, info.coverSmall, R.drawable.sound_default_header_v2);
	 		
    	// The position goes on the tag so that onClick knows which list entry the clicked button
    	// belongs to.
    	mViewHolder.download.setTag(position);
    	return convertView;

    }
    
    /**
     * Renders the title as "[play]  title" with an image span over the first six characters. Only
     * the icon shows there, followed by two spaces and the title.
     */
    private void showPlayIcon(TextView textview , String title){
		Drawable drawable =  mContext.getResources().getDrawable(R.drawable.bg_playing);   
		// ImageSpan draws the drawable within its bounds, so they are set to the intrinsic size
		// here; otherwise the icon would have no area to draw in.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); 
		SpannableString spannable = new SpannableString("[play]  "+title);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);  
		spannable.setSpan(span, 0, "[play]".length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//设置span,替换[play]  
		textview.setText(spannable);	
    }
    public boolean isPlaying(long trackId){

		// Returns false when nothing is current. Otherwise it compares the given id with the
		// current sound's trackId.
		return PlayListControl.getPlayListManager().getCurSound()!= null? trackId==PlayListControl.getPlayListManager().getCurSound().trackId:false;

    }
    
	 @Override
	 public void onClick(View v) {
		 // The tag is the Integer set in getView; only the download button is handled.
		 int position = (Integer) v.getTag();
		 switch (v.getId()) {
		 case R.id.down_btn:
			goDownLoad(position);
			break;
		default:
			break;
		}
	}
		    
	private DownloadConstants.InsertResult goDownLoad(int pos){
		DownloadConstants.InsertResult ir = null;
		// A position at or past the list size, or a null list, does nothing and returns null.
		if ((list != null)&&(list.size()>pos)) {
			DownloadTask dt = new DownloadTask(list.get(pos));
			if(dt!=null){
				DownLoadTools dTools = DownLoadTools.getInstance();
				// The shared DownLoadTools instance is used for one goDownload call and released
				// straight after it.
				ir = dTools.goDownload(dt, (MyApplication)mContext.getApplicationContext());
				dTools.release();
			}
		}
		return ir;
    }



}
