/*
 * Shows a list of download tasks, one row each, with title, play count, duration, cover and a
 * download status area, and lets the user delete a task after confirming in a dialog. getView
 * reuses rows through a ViewHolder kept as the row tag, and stores each row's position on its
 * delete button so the shared onClick knows which task was tapped. A confirmed delete runs
 * delDownLoad, which first tells the play list manager, then asks DownloadHandler to delete the
 * task. Only when that returns zero does it remove the entry, refresh, update the optional count
 * label and fire the DelDownloadListener.
 */
package com.ximalaya.subting.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.download.DownloadSoundsListFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class SoundsDownloadAdapter extends BaseListAdapter implements View.OnClickListener{

	public static final int DOWNLOAD_MSG_REFRESH = 161;
	
	private Context mContext;
	public List<DownloadTask> mList;

	/**
	 * Reassigned on every getView call, so it only holds the holder of the row bound most
	 * recently.
	 */
	ViewHolder mViewHolder;
	private TextView numTextView;
	
	/**
	 * Starts at -1 and is set by notifyDataSetChanged(int) or the setter; every getView call puts
	 * it back to -1.
	 */
	private int updateInex;
	
	
	/**
	 * With a fragment given, each indexed refresh also asks that fragment to show its empty view.
	 */
	public SoundsDownloadAdapter(Context context, List<DownloadTask> dataList,
			DownloadSoundsListFragment downloadSoundsListFragment) {
		mContext = context;
		mList = dataList;
		updateInex = -1;
		mDownloadSoundsListFragment = downloadSoundsListFragment;
	}
	
	/**
	 * Without a fragment, notifyDataSetChanged(int) only refreshes the list.
	 */
	public SoundsDownloadAdapter(Context context, List<DownloadTask> dataList) {
		mContext = context;
		mList = dataList;
		updateInex = -1;
	}
	
	public DelDownloadListener getDelDownload() {
		return delDownload;
	}
	
	/**
	 * Optional callback fired after a successful delete; null means nobody is told.
	 */
	private DelDownloadListener delDownload;
	public interface DelDownloadListener{
		public void remove();
	}

	public void setDelDownloadListener(DelDownloadListener delDownload) {
		this.delDownload = delDownload;
	}


	/**
	 * Optional label that is rewritten with the remaining count after each successful delete.
	 */
	public void setNumTextView(TextView tv){
		numTextView = tv;
	}
	
	public int getUpdateInex() {
		return updateInex;
	}


	public void setUpdateInex(int updateInex) {
		this.updateInex = updateInex;
	}


	/**
	 * A null list gives zero rows; getItem reads mList directly, so it is only reached when the
	 * count is above zero.
	 */
	public int getCount() {
		return mList == null?0:mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * The id is the position, so ids shift when an earlier item is removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	private DownloadSoundsListFragment mDownloadSoundsListFragment;

	/**
	 * The stored index lasts only until the next row is bound, because getView resets it to -1.
	 */
	public void notifyDataSetChanged(int v) {
		updateInex = v;
		notifyDataSetChanged();
		if (mDownloadSoundsListFragment != null) mDownloadSoundsListFragment.showEmptyView();
	}

	/**
	 * Swaps the list without refreshing; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setList(List<DownloadTask> list) {
		mList = list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when there is no recycled view. The click listener is
		// attached once here, because the holder and its delete button travel with the recycled
		// row.
		if (convertView == null) {
			Logger.log("getView", "convertView null", true);
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.download_list_item, null);
			mViewHolder.itemImageView = (ImageView) convertView.findViewById(R.id.sounds_image);
			mViewHolder.soundsNameText = (TextView) convertView.findViewById(R.id.sounds_name);
			mViewHolder.playtimesTextView = (TextView) convertView.findViewById(R.id.playtimes);
			mViewHolder.alltimeTextView = (TextView) convertView.findViewById(R.id.alltime);
			mViewHolder.alltimeTextView = (TextView) convertView.findViewById(R.id.alltime);
			mViewHolder.status = (LinearLayout) convertView.findViewById(R.id.status_container);
			mViewHolder.statusImageView = (ImageView) convertView.findViewById(R.id.status_image);
			mViewHolder.statusTextView = (TextView) convertView.findViewById(R.id.status_name);
			mViewHolder.statusflagTextView = (TextView) convertView.findViewById(R.id.status_flag);
			mViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.load_progress);
			mViewHolder.playingImageView = (ImageView) convertView.findViewById(R.id.myit_player);
			mViewHolder.delBtn = (ImageView) convertView.findViewById(R.id.right_btn);
			mViewHolder.delBtn.setOnClickListener(this);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		DownloadTask info = (DownloadTask) getItem(position);
		
		// The track that isPlaying reports gets a space-padded title, the visible playing icon and
		// the playing background. Other rows get the plain title, a hidden icon and the normal
		// background, which also clears these from recycled rows.
		if (isPlaying(info.trackId)) {
			mViewHolder.soundsNameText.setText("      "+info.title);
			mViewHolder.playingImageView.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			mViewHolder.soundsNameText.setText(info.title);
			mViewHolder.playingImageView.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
		
		mViewHolder.playtimesTextView.setText(""+info.plays_counts);
		// The duration is cast to long before ToolUtil.toTime formats it.
		mViewHolder.alltimeTextView.setText(ToolUtil.toTime((long) info.duration));
		
		ImageManager2.from(mContext).displayImage(mViewHolder.itemImageView,
				info.coverSmall, R.drawable.image_default);
		
		// The status area is shown only while the percent is in 0..99. For example, 45 with status
		// 1 shows the bar at 45 and the text "45%". A value of 100 or more, or below 0, hides the
		// status area whatever the status is.
		int percent = info.getDownloadPercent();
		
		if(percent <100 && percent >=0){
			// The bar is hidden first, so only the downloading case makes it visible again.
			mViewHolder.progress.setVisibility(View.INVISIBLE);
			switch (info.downloadStatus) {
				case 0: // waiting
					mViewHolder.status.setVisibility(View.VISIBLE);
					mViewHolder.progress.setVisibility(View.INVISIBLE);
					mViewHolder.statusTextView.setVisibility(View.VISIBLE);
					mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
					mViewHolder.statusImageView.setImageResource(R.drawable.load_wait);
					mViewHolder.statusTextView.setText("等待下载");
					break;
				case 1: // downloading
					mViewHolder.status.setVisibility(View.VISIBLE);
					mViewHolder.progress.setVisibility(View.VISIBLE);
					mViewHolder.statusTextView.setVisibility(View.VISIBLE);
					mViewHolder.statusflagTextView.setVisibility(View.VISIBLE);
					mViewHolder.statusImageView.setImageResource(R.drawable.bg_flag_loadfromnetwork);
					mViewHolder.progress.setProgress(percent);
					mViewHolder.statusTextView.setText("正在下载");
					mViewHolder.statusflagTextView.setText(percent+"%");
					break;
				case 2: // paused
					mViewHolder.status.setVisibility(View.VISIBLE);
					mViewHolder.statusTextView.setVisibility(View.VISIBLE);
					mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
					mViewHolder.progress.setVisibility(View.INVISIBLE);
					mViewHolder.statusImageView.setImageResource(R.drawable.load_pause);
					mViewHolder.statusTextView.setText("暂停");
					break;
				case 3: // failed
					mViewHolder.status.setVisibility(View.VISIBLE);
					mViewHolder.progress.setVisibility(View.INVISIBLE);
					mViewHolder.statusTextView.setVisibility(View.VISIBLE);
					mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
					mViewHolder.statusImageView.setImageResource(R.drawable.load_failed);
					mViewHolder.statusTextView.setText("下载失败");
					break;
				// Any status code other than 0 to 3 hides the whole status area.
				default:
					mViewHolder.status.setVisibility(View.GONE);
					break;
			}
		}else{
			mViewHolder.status.setVisibility(View.GONE);
			mViewHolder.progress.setVisibility(View.INVISIBLE);
			mViewHolder.statusTextView.setVisibility(View.INVISIBLE);
			mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
		}
		
		// The position is stored again on each bind, since a recycled button may carry an older
		// row's position.
		mViewHolder.delBtn.setTag(position);
		updateInex = -1;
		return convertView;
	}
	
	/**
	 * A position equal to the list size returns at once. The play list manager is told before
	 * DownloadHandler deletes the task. Only a return of 0 counts as success; any other value
	 * leaves the list and the label unchanged.
	 */
	private void delDownLoad(int position){
		if(mList.size() == position){
			return;
		}
		DownloadTask task = mList.get(position);
		if(task == null)return;
			
		DownloadHandler mDownloadHandler = DownloadHandler.getInstance(mContext);
		PlayListControl.getPlayListManager().doBeforeDelete(mList.get(position));
		int ret = mDownloadHandler.delDownloadTask(mList.get(position));
		if (ret == 0) {
			// The entry is removed by index, and the list is refreshed right after so rows match
			// the shortened list.
			mList.remove(position);
			notifyDataSetChanged();
			if(numTextView != null)numTextView.setText(mList.size()+"条声音");
			if(delDownload != null)delDownload.remove();
		}
	}
	
	
	
	private static class ViewHolder {
		ImageView itemImageView;
		TextView soundsNameText;
		TextView playtimesTextView;
		TextView alltimeTextView;
		LinearLayout status;
		ImageView statusImageView;
		TextView statusTextView;
		TextView statusflagTextView;
		ProgressBar progress;
		ImageView playingImageView;
		ImageView delBtn;
	}

	@Override
	public void onClick(View v) {
		// The position is read when the button is tapped and captured by the confirm button's
		// handler.
		final int position = (Integer) v.getTag();
		if (v.getId() == R.id.right_btn){
			new AlertDialog.Builder(mContext)
			.setTitle("提示")
			.setMessage("确定要删除“"+mList.get(position).title+"”?")
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				// Cancel does nothing beyond the dialog's own dismissal.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
						}
			)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delDownLoad(position);
				}
			})
			.create()
			.show();
		}
	}


}
