/*
 * Groups download tasks by album and shows one row per album with its cover, name and count of
 * tracks. Each row has a button that deletes all downloaded tracks of that album. initAlbumList
 * builds albumMap, from album id to its tasks, and mapKey, the album ids in first-seen order; row
 * positions index into mapKey. Tasks with albumId 0 go into the NO_ALBUM group, which shows a
 * fixed unnamed-album label and the default cover. A confirmed delete starts an AsyncTask: it
 * tells the play list manager on the UI thread, deletes each task in the background, then drops
 * the group from both collections and refreshes.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundsDownloadForAlbumAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * albumMap and mapKey must stay in step: each key appears once in mapKey and has a list in
	 * albumMap. The delete path removes the group from both.
	 */
	public HashMap<Long, List<DownloadTask>> albumMap;
	public List<Long> mapKey;

	private Context mContext;
	private List<DownloadTask> list;
	/**
	 * Group key for tasks whose albumId is 0.
	 */
	private final long NO_ALBUM = 0l;

	/**
	 * The default of 10 is replaced in the constructor by 10 dp converted to pixels.
	 */
	private int padding = 10;

	public SoundsDownloadForAlbumAdapter(Context context, List<DownloadTask> list) {
		mContext = context;
		padding = ToolUtil.dp2px(context, 10.0f);
		this.list = list;
		initAlbumList();
	}

	/**
	 * Each call builds new collections from list. A null list leaves the old ones, which are null
	 * on the first call. For example, album ids 5, 0, 5 give mapKey [5, 0] and albumMap {5:
	 * [first, third], 0: [second]}.
	 */
	private void initAlbumList(){
		if(list != null){
			albumMap = new HashMap<Long, List<DownloadTask>>();
			mapKey = new ArrayList<Long>();
			for(DownloadTask temp : list){
				long key = NO_ALBUM;
				if(temp.albumId != 0){
					key = temp.albumId;
				}
				// An existing group gets the task appended. A new key gets a fresh one-item list
				// and is appended to mapKey, which keeps first-seen order; the two branches for
				// new keys do the same work.
				if(albumMap.containsKey(key)){
					List<DownloadTask> tempList = albumMap.get(key);
					tempList.add(temp);
				}else{
					if(key != NO_ALBUM){
						List<DownloadTask> tempList = new ArrayList<DownloadTask>();
						tempList.add(temp);
						albumMap.put(key, tempList);
						mapKey.add(key);
					}else{
						List<DownloadTask> tempList = new ArrayList<DownloadTask>();
						tempList.add(temp);
						mapKey.add(key);
						albumMap.put(NO_ALBUM, tempList);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		// Null-checks mapKey but counts albumMap; both are built and trimmed together, so their
		// sizes match.
		return mapKey == null?0:albumMap.size();
	}

	@Override
	public Object getItem(int position) {
		return mapKey.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_album_download_list, null);
			mViewHolder.albumImageImageView = (ImageView) convertView
					.findViewById(R.id.album_image);
			mViewHolder.albumNameTextView = (TextView) convertView
					.findViewById(R.id.album_name);
			mViewHolder.albumNumTextView = (TextView) convertView
					.findViewById(R.id.album_num);
			mViewHolder.del_btn = (ImageView) convertView.findViewById(R.id.download_del_btn);
			mViewHolder.del_btn.setOnClickListener(this);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		long key = mapKey.get(position);
		List<DownloadTask> dList = albumMap.get(key);
		if(dList != null){
			// A named group takes its name and cover from its first task, with a blank name
			// falling back to the unnamed-album label.
			if(key == NO_ALBUM){
				mViewHolder.albumNameTextView.setText("未命名专辑");
				mViewHolder.albumImageImageView.setImageResource(R.drawable.image_default_album_s);
			}else{
				DownloadTask temp = dList.get(0);
				if(temp != null){
					mViewHolder.albumNameTextView.setText(TextUtils.isEmpty(temp.albumName)?"未命名专辑":temp.albumName);
					ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView, temp.albumCoverPath, R.drawable.image_default_album_s);
				}
			}
			mViewHolder.albumNumTextView.setText("已下载"+dList.size()+"个声音");
			mViewHolder.del_btn.setVisibility(View.VISIBLE);
			// The position is stored on the button so onClick can find the album key.
			mViewHolder.del_btn.setTag(position);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView del_btn;
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumNumTextView;
	}

	@Override
	public void onClick(View v) {

		// The key is looked up from the tapped row's position before the button id is checked.
		final int position = (Integer) v.getTag();
		final long key = mapKey.get(position);
		if (v.getId() == R.id.download_del_btn){
			String title = "确定清空该专辑中已下载的所有声音？";
			// The generic prompt is kept when the group is missing or empty; otherwise it names
			// the album, with a blank name replaced by the unnamed-album label.
			if (albumMap != null && albumMap.get(key) != null && albumMap.get(key).size() > 0){
				String albumTitle = albumMap.get(key).get(0).albumName;
				if(Utilities.isBlank(albumTitle)){
					albumTitle = "未命名专辑";
				}
				title = "确定清空专辑《"+albumTitle+"》中已下载的所有声音?";
			}
			new AlertDialog.Builder(mContext)
					.setTitle("提示")
					.setMessage(title)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null){
										dialog.dismiss();
										dialog.cancel();
									}
								}
							}
					)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Boolean>(){

								List<DownloadTask> delList;
								ProgressDialog pd = null;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									pd = new ProgressDialog(mContext);
									pd.show();
									pd.setMessage("正在清除该专辑列表的声音，请等待...");
									pd.setCanceledOnTouchOutside(false);
									// swallow all keys so the dialog cannot be dismissed while deleting
									pd.setOnKeyListener(new DialogInterface.OnKeyListener(){
										@Override
										public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
											return true;
										}
									});

									delList = albumMap.get(key);
									PlayListControl.getPlayListManager().doBeforeDelete(delList);
								}

								@Override
								protected Boolean doInBackground(Void... params) {
									// Return values of delDownloadTask are not checked, so the
									// result is always true.
									for(DownloadTask temp : delList){
										DownloadHandler.getInstance(mContext).delDownloadTask(temp);
									}
									return true;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									// mContext is cast to Activity here, so the adapter must be
									// built with an Activity. When that Activity is finishing,
									// neither the dialog nor the lists are touched.
									if(mContext !=null && !((Activity)mContext).isFinishing()){
										if(pd!=null){
											pd.cancel();
											pd = null;
										}
										if(result){
											albumMap.remove(key);
											// position is an int, so this removes by index, not by
											// value; it drops the same group that was removed from
											// albumMap.
											mapKey.remove(position);
											notifyDataSetChanged();
										}
									}
								}
							}.execute();
						}
					})
					.create()
					.show();
		}

	}

	/**
	 * Rebuilds the groups but does not refresh; passing null keeps the previous groups.
	 */
	public void setList(List<DownloadTask> downloadTaskList){
		list = downloadTaskList;
		initAlbumList();
	}
}
