/*
 * Shows a paged list of sounds for one focus entry and lets the user play or download them.
 * Pull-to-refresh reloads page 1, while tapping the footer or scrolling near the bottom requests
 * the next page. Both paths go through loadDataListData, whose background task fetches and parses
 * the JSON and then, on the UI thread, fills the shared dataList and advances pageId. The adapter
 * draws rows from that same list and highlights the current track. A player listener redraws the
 * rows when the playing sound changes.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.holder.SoundItemHolder;
import com.ximalaya.subting.android.model.sound.HotSoundNew;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 热点的二级列表页
 *
 */
public class FocusSoundListFragment extends BaseActivityLikeFragment {

	private PullToRefreshListView mListView;
	private RelativeLayout mFooterViewLoading;
	private RelativeLayout noNetLayout;
	
	private SoundsHotAdapter mSoundsHotAdapter;
	private List<HotSoundNew> dataList;
	private MyAsyncTask mDataLoadTask;
	private Button reloadButton;
	private String id;
	private String type;
	
	/**
	 * Read from the "count" field only while it is still 0, so in practice the first successful
	 * response sets it; moreDataAvailable and the scroll check compare against it.
	 */
	private int totalCount = 0;
	/**
	 * The next page to request; refresh resets it to 1, and each successful load increments it.
	 */
	private int pageId = 1;
	private int pageSize = 15;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; refresh, footer taps and scroll loads all
	 * check it so requests do not overlap.
	 */
	private boolean loadingNextPage = false;
	private int soundType = 0;
	private String title;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "type", "id" and "title" arguments are read here; id becomes the last path segment
		// of the request URL.
		if(getArguments() != null){
			type = getArguments().getString("type");
			id = getArguments().getString("id");
			title = getArguments().getString("title");
			if(!Utilities.isBlank(title))
				setTitleText(title);	
		}
		
		initListener();
		initData();
		registePlayerListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.act_findings_hot_sound, null);
		initUi(inflater);
		return fragmentBaseContainerView;
	}
	
	private LocalMediaService mService;
	private LocalMediaService.OnPlayServiceUpdateListener mPlayerStatusListener;
	
	/**
	 * Creates the listener only once and keeps the instance so unregistePlayerListener can remove
	 * the same object.
	 */
	private void registePlayerListener() {
		if(mService == null ) mService = LocalMediaService.getInstance();
		if(mPlayerStatusListener == null ) mPlayerStatusListener = new LocalMediaService.OnPlayServiceUpdateListener() {
			@Override
			public void onSoundInfoChanged(int lastModel, SoundInfo info) { }
			
			@Override
			public void onSoundChanged(int playIndex) {
				// Redrawing re-runs getView, which picks each row's background through isPlaying,
				// so the playing highlight follows the new track.
				mSoundsHotAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPlayCanceled() { }
		};
		
		if(mService != null){
			mService.setOnPlayServiceUpdateListener(mPlayerStatusListener);
		}
	}
	
	/**
	 * Called from onDestroyView so the service no longer calls back into this fragment's views.
	 */
	private void unregistePlayerListener() {
		if(mService != null){
			mService.removeOnPlayServiceUpdateListener(mPlayerStatusListener);
		}
	}
	

	@Override
	public void onDestroyView() {
		unregistePlayerListener();
		super.onDestroyView();
	}

	private void initUi(LayoutInflater inflater) {
		mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshExpandableListView);
		dataList = new ArrayList<HotSoundNew>();
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button)findViewById(R.id.reload_button);
		mFooterViewLoading = (RelativeLayout)inflater.inflate(R.layout.view_list_view_loading, null);
		// The footer is added before setAdapter; ListView on older platform versions accepts
		// footers only before an adapter is set.
		mListView.addFooterView(mFooterViewLoading);
		// The adapter holds the same dataList object, so changing dataList and then calling
		// notifyDataSetChanged updates the list.
		mSoundsHotAdapter = new SoundsHotAdapter(this, mListView, dataList);
		mListView.setAdapter(mSoundsHotAdapter);
		showFooterView(FooterView.HIDE_ALL);
	}
	
	
    /**
     * Footer states; MORE, NO_CONNECTION and NO_DATA leave the footer clickable, so a tap can
     * retry or load more.
     */
    private static enum FooterView{
        MORE, LOADING, NO_CONNECTION, HIDE_ALL , NO_DATA;
    }

    /**
     * Sets clickability, the text and the spinner visibility for the given state; HIDE_ALL also
     * hides the whole footer.
     */
    private void showFooterView(FooterView type) {
        mListView.setFooterDividersEnabled(false);
        mFooterViewLoading.setVisibility(View.VISIBLE);
        if (type == FooterView.MORE) {
        	mFooterViewLoading.setClickable(true);
        	mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
            mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);

        } else if (type == FooterView.LOADING) {
        	mFooterViewLoading.setClickable(false);
        	mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
        	mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");

        } else if (type == FooterView.NO_CONNECTION) {
        	mFooterViewLoading.setClickable(true);
        	mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
        	mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");

        }else if (type == FooterView.NO_DATA) {
        	mFooterViewLoading.setClickable(true);
        	mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
        	mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
            ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
        	
        } else if (type == FooterView.HIDE_ALL) {
        	mFooterViewLoading.setClickable(true);
        	mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
        	mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
            mFooterViewLoading.setVisibility(View.GONE);
        }
    }
	
    private void initData() {
    	mListView.toRefreshing();
    }
	
	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during a running load is ignored. Resetting pageId to 1 makes
				// onPostExecute replace the list rather than append to it.
				if (!loadingNextPage) {
		         	pageId = 1;
		         	loadDataListData();
		         }
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 mListView.toRefreshing();
	         }
	    });
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	//点击获取更多
	        	if(!loadingNextPage){
	        		// The footer shows LOADING first, which makes it unclickable until the result
	        		// arrives.
	        		showFooterView(FooterView.LOADING);
	        		loadDataListData();
	        	}
	        }
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//当不滚动时
					// Works out the trigger position: with 20 entries it becomes 15, so a load
					// starts once the last visible position is 16 or later.
					int lastyudate =5;
					if (view.getCount()>lastyudate) {
						lastyudate =view.getCount()-lastyudate;
					}else {
						lastyudate =view.getCount()-1;
					}
					// 判断是否滚动到底部
	                if (view.getLastVisiblePosition() > lastyudate && ((pageId - 1) * pageSize < totalCount) 
	                		&& (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING)) {
	                	if(!loadingNextPage){
	                		showFooterView(FooterView.LOADING);
		                	loadDataListData();
	                	}
	                }
	            }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Forwards scroll events so the pull-to-refresh list still gets them after this
				// listener replaces its own.
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				// The whole list is converted on every click, and position - 1 is passed as the
				// start index into it.
				List<SoundInfo> soundlist = ModelHelper.toSoundInfoFromHot(dataList);
				PlayTools.gotoPlay(12,soundlist,position -1, mActivity);
			}
		});
	}
	
	private void showReloadLayout(boolean show) {
		// The full-screen reload layout appears only when nothing is loaded; when rows exist,
		// errors are shown in the footer instead.
		if (show && (dataList == null || dataList.size() == 0) ) {
			noNetLayout.setVisibility(View.VISIBLE);
			showFooterView(FooterView.HIDE_ALL);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	private void loadDataListData(){
		if (ToolUtil.isConnectToNetwork(mCon)) {
			mDataLoadTask =new MyAsyncTask<Void, Void, List<HotSoundNew>>() {
				@Override
				protected void onPreExecute() {
					// Runs on the UI thread before the background work, so the guard is set before
					// any other trigger can fire.
					loadingNextPage =true;
					showReloadLayout(false);
				}
				@Override
				protected List<HotSoundNew> doInBackground(Void... params) {
					// The request URL combines the host, the app model id and the focus id;
					// page_id and per_page select the slice.
					String url = ApiUtil.getSubAppHost() + "explore/"  + AppDataModelManage.getInstance().getId() + "/focus/" + id;
					HashMap<String, String> apiParams = new HashMap<String, String>();
					apiParams.put("page_id", pageId + "");
					apiParams.put("per_page", pageSize + "");
					String result = new HttpUtil(mCon).executeGet(url, apiParams);
					Logger.log("result:"+result);
					List<HotSoundNew> tFindingsHotPhotoList = null;
					try{
						JSONObject json = JSON.parseObject(result);
						// A response without "ret" makes toString throw, and the catch below turns
						// that into a null result, just like a parse error.
						String resultCode = json.get("ret").toString();
						if(totalCount == 0)
							totalCount = json.getIntValue("count");
						
						if ("0".equals(resultCode)) {
							tFindingsHotPhotoList =JSON.parseArray(json.getString("list"),HotSoundNew.class);
						}
					}catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
					}
					// Null covers a failed request, a parse error and a nonzero ret.
					return tFindingsHotPhotoList;
				}
				@Override
				protected void onPostExecute(List<HotSoundNew> result) {
					// Skips all UI work once the fragment is detached or has no context.
					if (mCon == null || !isAdded()) {
						return;
					}
					
					loadingNextPage =false;
					mListView.onRefreshComplete();
					
					if (result == null) {
						showReloadLayout(true);
						Toast.makeText(mCon, "无网络数据", Toast.LENGTH_SHORT).show();
						// With rows already shown, the failure appears in the footer; with none,
						// showReloadLayout above has shown the reload layout.
						if (dataList.size() > 0) 
							showFooterView(FooterView.NO_DATA);
						
					} else {
						// Page 1 comes from a refresh, so the previous rows are discarded; later
						// pages are appended.
						if (pageId ==1) {
							dataList.clear();
							dataList.addAll(result);
							mSoundsHotAdapter.notifyDataSetChanged();
						} else {
							dataList.addAll(result);
							mSoundsHotAdapter.notifyDataSetChanged();
						}
						
						//更新load more
						if (moreDataAvailable()) 
							showFooterView(FooterView.MORE);
						 else 
							showFooterView(FooterView.HIDE_ALL);
						
						pageId++;
						showReloadLayout(false);
					}
				}
			}.myexec();
		} else {
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			showReloadLayout(true);
			Toast.makeText(mCon, "无网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * True while pageId full pages still fall short of totalCount. It assumes pageId is the page
	 * just loaded, which is why it is called before the increment.
	 */
	private boolean moreDataAvailable() {
		return (pageId * pageSize) < totalCount;
	}
	
	
	/**
	 * Binds HotSoundNew items to rows built by SoundItemHolder and marks the row of the current
	 * track.
	 */
	class SoundsHotAdapter extends BaseAdapter{

		private Activity  mActivity;
		private List<HotSoundNew> mSounds;
		private BaseFragment mFragment;
		private ListView mListView;

		/**
		 * Keeps the caller's list object, not a copy, so the fragment's changes show after
		 * notifyDataSetChanged.
		 */
		public SoundsHotAdapter(BaseFragment frg, ListView listView, List<HotSoundNew> list){
			mFragment = frg;
			mActivity = mFragment.getActivity();
			mSounds = list;
			mListView = listView;
		}
		
		@Override
		public int getCount() {
			return mSounds == null? 0 :mSounds.size();
		}

		@Override
		public Object getItem(int position) {
			return mSounds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SoundItemHolder holder = null;
			View view = convertView;
			
			//初始化UI
			if(view == null){
				view = SoundItemHolder.getView(mActivity);
				holder = (SoundItemHolder) view.getTag();
				//每项的下载按钮
				holder.download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundItemHolder holder = (SoundItemHolder) v.getTag(R.string.app_name);
						// Ignores clicks whose holder position no longer fits the list, for
						// example after the list has shrunk.
						if(holder == null || holder.position < 0 || holder.position >= mSounds.size())
							return;
						
						HotSoundNew sound = mSounds.get(holder.position);
						if(sound != null){
							//下载声音
							DownLoadTools tools = DownLoadTools.getInstance();
							tools.goDownload(new DownloadTask(ModelHelper.toSoundInfo(sound)), 
									mActivity.getApplicationContext());
							// Each click gets the DownLoadTools instance, starts one download and
							// then releases it.
							tools.release();
						}
					}
				});
			}
			
			//设置每项的内容
			holder = (SoundItemHolder) view.getTag();
			HotSoundNew sound = mSounds.get(position);
			if(sound != null){
				holder.title.setText(sound.title);
				holder.updateAt.setText(ToolUtil.convertL2DFeed(sound.createdAt) + "创建");
				holder.playCounts.setText(sound.playsCounts + "");
				holder.length.setText(ToolUtil.formatTime(sound.duration));
				holder.cover.setTag(R.id.default_in_src);
				ImageManager2.from(mActivity).displayImage(holder.cover,sound.coverLarge, -1);
				
				//正在播放的项使用不同背景
				if (isPlaying(sound.id)) {
					holder.root.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
				}else{
					holder.root.setBackgroundResource(R.drawable.bg_feed_list_seletor);
				}
			}
			
			//缓存用于复用
			holder.download.setTag(R.string.app_name, holder);
			holder.position = position;
			return view;
		}
		
		/**
		 * Compares against the play list's current sound trackId; returns false when there is no
		 * current sound.
		 */
		public boolean isPlaying(long trackId){
			if(PlayListControl.getPlayListManager().getCurSound() != null)
				return trackId == PlayListControl.getPlayListManager().getCurSound().trackId;
			
			return false;
		}
		
	}
}
