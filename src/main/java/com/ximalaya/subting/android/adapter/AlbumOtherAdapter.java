/*
 * Shows a list of albums, each with an optional remove button, and takes an album out of the
 * collection once the user confirms. getView binds the title, track count, cover, update date,
 * new-content badge and selected marker. It also stores the row's ViewHolder on the remove button,
 * so onClick can get back the album and its position. Confirming starts an AsyncTask that removes
 * the row from list on the UI thread first, then calls AlbumCollectManager.cancelAlbum in the
 * background, and shows a toast only if that fails. Every notifyDataSetChanged also asks
 * collectFragment to refresh its empty view.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.sound.CollectFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 其他人专辑adapter
 *
 */
public class AlbumOtherAdapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * Read only when a row is inflated: true shows the remove button and wires it to this adapter,
	 * and false hides both the button and the album count.
	 */
	private boolean flag = true;
	/**
	 * Public and held by reference; favoriteAlbum removes entries from this same list.
	 */
	public List<AlbumModel> list;
	
	private Context mContext;
	
	private ImageView emptyView;

	/**
	 * Must be non-null whenever list and emptyView are both set, because notifyDataSetChanged
	 * calls it in that case.
	 */
	private CollectFragment collectFragment;
	
	private static class ViewHolder {
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumAuthorTextView;
		LinearLayout actionTextView;
		TextView albumNumTextView;
		TextView albumUpdateTextView;
		
		ImageView albumUpdataImageView;
		
		/**
		 * Refreshed on every bind, so a recycled row's button points at the album the row shows
		 * now.
		 */
		AlbumModel info;
		int position;
	}

	public AlbumOtherAdapter(Context con, List<AlbumModel> list,ImageView emptyView,boolean flag,CollectFragment collectFragment) {
		mContext = con;
		this.flag = flag;
		this.list = list;
		this.emptyView = emptyView;
		this.collectFragment = collectFragment;
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public AlbumModel getItem(int position) {
		// A null list or an out-of-range position gives a fresh empty AlbumModel instead of
		// throwing, so getView still has something to bind.
		return list != null && position < list.size() ? list.get(position) : new AlbumModel();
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
			convertView = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(R.layout.item_album_other_list, (RelativeLayout)convertView,true);
			mViewHolder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
			mViewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.album_name);
			mViewHolder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
			mViewHolder.actionTextView = (LinearLayout) convertView.findViewById(R.id.download_del_btn);
			mViewHolder.albumNumTextView = (TextView) convertView.findViewById(R.id.album_num);
			mViewHolder.albumUpdateTextView = (TextView) convertView.findViewById(R.id.album_update);
			mViewHolder.albumUpdataImageView = (ImageView) convertView.findViewById(R.id.album_updata);
			
			if(flag){
				mViewHolder.actionTextView.setVisibility(View.VISIBLE);
				mViewHolder.actionTextView.setOnClickListener(this);
			}else{
				mViewHolder.actionTextView.setVisibility(View.INVISIBLE);
				mViewHolder.albumNumTextView.setVisibility(View.INVISIBLE);
			}
			convertView.setTag(mViewHolder);
		}
		else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		AlbumModel info = getItem(position);
		mViewHolder.albumNameTextView.setText(info.title);
		
		// The label uses the largest of the three count fields. An album with totalCount 0, tracks
		// 15 and tracks_counts 0 shows "节目数   15". When the result is zero or less, the label is
		// hidden with GONE so it takes no space.
		int tracks = ModelHelper.max(info.totalCount, info.tracks, info.tracks_counts);
		if(tracks<=0){
			mViewHolder.albumAuthorTextView.setVisibility(View.GONE);
		}else{
			mViewHolder.albumAuthorTextView.setVisibility(View.VISIBLE);
			mViewHolder.albumAuthorTextView.setText("节目数   "+ModelHelper.max(info.totalCount, info.tracks, info.tracks_counts));
		}
		ImageManager2.from(mContext).displayImage(mViewHolder.albumImageImageView, info.coverSmall,
				R.drawable.image_default_album_s);
		mViewHolder.albumNumTextView.setText(""+info.totalCount);
		mViewHolder.albumUpdateTextView.setText(ToolUtil.convertL2DFeed(info.updatedAt)+"更新");
		
		mViewHolder.info = info;
		// The holder itself becomes the button's tag, and onClick reads it back from there.
		mViewHolder.actionTextView.setTag(mViewHolder);
		mViewHolder.position = position;
		
		if (info.hasNew) {
			mViewHolder.albumUpdataImageView.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.albumUpdataImageView.setVisibility(View.INVISIBLE);
		}
		
		if(info.selected){
			mViewHolder.albumNameTextView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.selected_album_flag),null,null,null);
		}else{
			mViewHolder.albumNameTextView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.bg_album_flag),null,null,null);
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		
		// The listener is attached to the remove button in getView, whose tag is the row's
		// ViewHolder.
		ViewHolder mViewHolder = (ViewHolder)v.getTag();
		final AlbumModel info = mViewHolder.info;
		final int position = mViewHolder.position;
		
		if (v.getId() == R.id.download_del_btn) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    		builder.setTitle("提示");
    		// The positive button, 不取消 (keep it), only dismisses the dialog. The negative button,
    		// 是的 (yes), cancels the dialog and starts the removal with the album and position
    		// captured when the button was clicked.
    		builder.setMessage("是否取消收藏？")
    				.setPositiveButton("不取消", new DialogInterface.OnClickListener() {
  	    				@Override
  	    				public void onClick(DialogInterface dialog,int which) {
  	    					if ( dialog != null)
  	    						dialog.dismiss();
  	    				}
      				})
      		   		.setNegativeButton("是的", new DialogInterface.OnClickListener() {
			    			@Override
			    			public void onClick(DialogInterface dialog,int which) {
			    				dialog.cancel();
								favoriteAlbum(info,position);
			    			}
		    			});
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	}
	
	/**
	 * 取消收藏
	 */
	private void favoriteAlbum(final AlbumModel album,final int position) {
		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background call, so the row disappears at once.
				// The bounds check skips the removal if the list has shrunk below that position.
				// If cancelAlbum later fails, the row is not put back.
				if(list != null && position < list.size()){
					list.remove(position);
					//调用一次action 同时 调用emp页面
					notifyDataSetChanged();
					if(emptyView!=null&&list.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				boolean success = AlbumCollectManager.getInstance(mContext).cancelAlbum(album);
				if (success) {
					return "0";
				} else {
					return "删除失败,请稍候再试";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// No toast is shown once releseData has cleared the context or the activity is
				// finishing; the cast requires the context to be an Activity.
				if (mContext != null && !((Activity)mContext).isFinishing()) {
					if (!"0".equals(result)) {
						showToast(result);
					}
				}
			}
		}.execute();
	}
	
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
	
	public void releseData(){
		mContext = null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Because of this override, every data change, including the one in favoriteAlbum, also
		// lets collectFragment update its empty state.
		super.notifyDataSetChanged();
		if(list!=null&&emptyView != null){
			collectFragment.showEmptyView();
		}
	}
}
