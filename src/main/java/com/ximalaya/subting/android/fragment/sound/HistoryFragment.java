/*
 * Shows the playback history list held by the HistoryManage singleton and lets the user replay an
 * entry, delete one, or clear them all. Views are bound once in onActivityCreated, while onResume
 * reloads the list and builds a fresh adapter each time the fragment comes back to the front.
 * Deletions go through HistoryManage, and the screen refreshes only when HistoryManage calls back
 * through historyUpdateListener. LocalMediaService callbacks redraw rows when playback changes.
 * Both listeners are registered on creation and removed in onDestroyView.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.HistoryNewAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.pm.ImageDefaultManager;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.SlideView;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.List;

public class HistoryFragment extends BaseActivityLikeFragment implements LocalMediaService.OnPlayServiceUpdateListener{

	private BounceListView mListView;
	private View headView;
	private HistoryNewAdapter mAdapter;
	/**
	 * Key of the argument read in initData; when the boolean stored under it is true, the fragment
	 * shows its own top bar.
	 */
	public static final String IS_SHOW_TOP = null;
	private HistoryManage.HistoryUpdateListener historyUpdateListener;
	/**
	 * The list given to the adapter and to PlayTools; a row position minus the header count
	 * indexes into it.
	 */
	private List<SoundInfo> tSoundInfoList;
	private ImageView emptyView;
	private RelativeLayout emptyLayout;
	private ImageView emptyBtn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_history, container, false);
		return fragmentBaseContainerView;
	}


	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// The list must be found before initUI, which inflates headView against it and adds it as
		// a header. initListener then needs headView and emptyBtn from initUI.
		mListView = ((BounceListView)fragmentBaseContainerView.findViewById(R.id.listview));
		initUI();
		initListener();
		registerListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the history is re-read and a new adapter replaces the old one
		// each time.
		initData();
	}
	
	private void initData() {
		boolean isShowTop = false;
		if(getArguments() != null)
		{
			isShowTop = getArguments().getBoolean(IS_SHOW_TOP);
		}
		// With the flag set, the fragment shows its own top bar; without it, swipe gestures on the
		// root SlideView are turned off.
		if(isShowTop){
			RelativeLayout topLayout = (RelativeLayout)fragmentBaseContainerView.findViewById(R.id.top);
			topLayout.setVisibility(View.VISIBLE);
			((TextView)topLayout.findViewById(R.id.top_tv)).setText("播放历史");
		}else{
			//先关手势切换
			SlideView slideView = (SlideView) findViewById(R.id.history_main_layout);
			slideView.setSlide(false);
		}
		
		// When this list is empty, the empty image and layout become visible and the clear-all
		// header is hidden.
		tSoundInfoList = HistoryManage.getInstance().getSoundInfoList(getActivity());
		mAdapter = new HistoryNewAdapter(getActivity(), tSoundInfoList);
		mListView.setAdapter(mAdapter);
		if(tSoundInfoList.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		}
		showEmptyView();
	}
	
	private void initUI(){

		emptyView = (ImageView)fragmentBaseContainerView.findViewById(R.id.ad_image);
		emptyView.setImageResource(ImageDefaultManager.getInstance().getPlayHistoryNoDataImg());
		emptyBtn = (ImageView)findViewById(R.id.ad_btn);
		emptyLayout = (RelativeLayout)findViewById(R.id.empty_layout);
		// Outside the IS_KUAI_YA variant the upgrade button is shown. Inside it the button is
		// hidden and the empty image is pushed down by a top margin from a dimension resource. The
		// cast requires emptyView's parent to be a RelativeLayout.
		if(!AppConstants.IS_KUAI_YA){
			emptyBtn.setVisibility(View.VISIBLE);
		}else{
			emptyBtn.setVisibility(View.GONE);
			int topMargin = (int) getActivity().getResources().getDimension(R.dimen.download_kuaiya_empty_margin_top);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
			params.setMargins(0, topMargin, 0, 0);
		}
		// Inflated with the list as parent but not attached. addHeaderView then makes it row 0,
		// which is why click positions subtract getHeaderViewsCount.
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.download_list_header, mListView, false);
		mListView.addHeaderView(headView);
	}
	
	private void showEmptyView(){
		// An empty list shows the empty layout and hides the clear-all header; a non-empty list
		// does the reverse.
		if(tSoundInfoList.size() == 0){
			emptyLayout.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		}else{
			emptyLayout.setVisibility(View.GONE);
			headView.setVisibility(View.VISIBLE);
		}
		handleEmptyImg();
	}
	
	private void handleEmptyImg(){
		// When the image is showing, the no-data image is set again. Otherwise resource id 0
		// clears the drawable.
		if(emptyView.getVisibility() == View.VISIBLE){
			emptyView.setImageResource(ImageDefaultManager.getInstance().getPlayHistoryNoDataImg());
			ToolUtil.setVisibility(emptyView, View.VISIBLE);
		}else{
			emptyView.setImageResource(0);
		}
	}
	
	private void initListener() {
		historyUpdateListener = new HistoryManage.HistoryUpdateListener() {
			@Override
			public void update() {
				// The listener is registered in onActivityCreated, before onResume creates
				// mAdapter, so an update arriving earlier is ignored. After a change the list
				// jumps to the top and the empty state is checked again.
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);
					showEmptyView();
				}
			}
		};
		HistoryManage.getInstance().setOnHistoryUpdateListener(historyUpdateListener);
		
		// Tapping the header asks for confirmation before clearing, and does nothing when there
		// are no entries. The confirm handler only calls deleteAllSound, so the screen refreshes
		// only through the update listener.
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tSoundInfoList.size() == 0){
					return ;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("提示:");
				builder.setMessage("是否清空播放历史？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						HistoryManage.getInstance().deleteAllSound();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
					}
				});
				builder.show();
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("提示:");
				builder.setMessage("是否删除该条播放记录？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						HistoryManage.getInstance().deleteSound(position - mListView.getHeaderViewsCount());
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
					}
				});
				builder.show();
				return true;
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the whole history list and the tapped entry's index (position minus
				// header rows) to PlayTools.
				PlayTools.gotoPlay(10, tSoundInfoList, position - mListView.getHeaderViewsCount(), getActivity());
			}
		});
		
		emptyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In the IS_KUAI_YA variant the button is hidden and clicks are ignored. Otherwise
				// the host must be a MainTabActivity, or the cast throws.
				if(AppConstants.IS_KUAI_YA)
					return;
				((MainTabActivity)getActivity()).upgradeToMainApp();
			}
		});
	}
	
	/**
	 * 从管理器中删除监听器
	 */
	@Override
	public void onDestroyView() {
		// Both managers are reached through getInstance and hold these listeners. Removing them
		// before super stops callbacks into this fragment after its views are gone.
		HistoryManage.getInstance().removeHistoryUpdateListener(historyUpdateListener);
		unRegisterListener();
		super.onDestroyView();
	}
	
	private void registerListener(){
		LocalMediaService mPlayerService = LocalMediaService.getInstance() ;
		// If getInstance returns null, nothing is registered and rows are not redrawn on playback
		// changes.
		if(mPlayerService != null){
			mPlayerService.setOnPlayServiceUpdateListener(this) ;
		}
	}
	
	private void unRegisterListener(){
		LocalMediaService mPlayerService = LocalMediaService.getInstance() ;
		if(mPlayerService != null){
			mPlayerService.removeOnPlayServiceUpdateListener(this);
		}
	}

	@Override
	public void onSoundChanged(int playState) {

		// Only redraws rows; the history list itself is not changed.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onPlayCanceled() {
	}

	@Override
	public void onSoundInfoChanged(int oldPlayModelId, SoundInfo newSound) {
		// oldPlayModelId is used as an index into the history list. It is range-checked, and the
		// trackId is compared so that an index now pointing at a different sound is left alone.
		// Only the favourite flag and count are copied. Example: index 2 with a matching trackId
		// updates entry 2 and redraws.
		if(oldPlayModelId >= 0 && newSound != null && oldPlayModelId < tSoundInfoList.size()){
			if(tSoundInfoList.get(oldPlayModelId).trackId == newSound.trackId) {
				if(mAdapter != null){
					SoundInfo soundInfo = tSoundInfoList.get(oldPlayModelId);
					soundInfo.is_favorited = newSound.is_favorited;
					soundInfo.favorites_counts = newSound.favorites_counts;
					mAdapter.notifyDataSetChanged();
				}
				
			}
		}
	}
}
