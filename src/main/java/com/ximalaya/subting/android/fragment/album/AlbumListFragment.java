/*
 * Shows a pull-to-refresh grid of albums that pages through a server list, either starting from a
 * list handed in (constructor or a serialized HotAlbumMode argument) or by fetching page 1 itself.
 * The refresh listener, scroll listener and reload button all funnel into loadDataListData, whose
 * AsyncTask builds one of three URLs, parses the paging fields and album list, then replaces or
 * extends dataList on the UI thread. They share pageId (the next page to request), totalCount,
 * pageSize and the loadingNextPage flag, which stops overlapping requests. Tapping an album opens
 * one of two detail fragments, chosen by the album's selected flag.
 */
package com.ximalaya.subting.android.fragment.album;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumHotAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.sound.SelectedAlbumFragment;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.model.album.HotAlbumMode;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * 精品电台列表页
 */
@SuppressLint("ValidFragment")
public class AlbumListFragment extends BaseActivityLikeFragment {
	
	//精选电台、最新推荐电台、热门推荐电台
	private List<HotAlbum> dataList;
	
	//分类id
	private int category;
	//总条目数
	private int totalCount = 0;
	/**
	 * Copied from the maxPageId field of each successful response.
	 */
	private int maxPageId = 0;
	//当前页id
	private int pageId = 1;
	//每页条目数量
	private int pageSize = 16;
	/**
	 * Set true in the task's onPreExecute and back to false in onPostExecute while the fragment is
	 * still added; the pull and scroll triggers check it so only one page request runs at a time.
	 */
	private boolean loadingNextPage = false;
	//标题文本
	private String title;
	//是否按标签加载
	private boolean isTag=true;
	//所属位置
	private int position;
	//其他界面加载
	public AlbumListFragment(){}
	/**
	 * Marks the list as category-based (isTag false). A null title sets position to -1, which
	 * makes the request use the bare sub-app URL; title is then set to the argument as given.
	 */
	public AlbumListFragment(List<HotAlbum> dataList,String title,int category){
		if (title==null){
			this.title=AppDataModelManage.getInstance().getTitle();
			this.position=-1;
		}
		this.title=title;
		this.dataList=dataList;
		this.category=category;
		isTag=false;
	}
	/** ui定义区  Start **/
	
	private PullToRefreshGridView mPullRefreshGridView; 
	
	private GridView mGridView;
	// 无网络时界面相关
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	
	private ImageView goSetImageview;
	
	static final int MENU_SET_MODE = 0;
	
	/** ui定义区  End **/
	
	/** 界面Adapter定义区  Start **/
	
	private AlbumHotAdapter mAdapter;
	
	/** 界面Adapter定义区  End **/
	
	/** 界面数据加载的任务定义区  Start **/
	
	private AsyncTask mDataLoadTask;
	
	/** 界面数据加载的任务定义区  End **/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the base class keeps the view for the findViewById calls in
		// initUi.
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_findings_hot_album,null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: getParentData fills title, category and dataList before initData reads
		// them, and initUi must find the views before initListener attaches to them.
		super.onActivityCreated(savedInstanceState);
		
		// 初始化界面
		getParentData();
		((MainTabActivity) getActivity()).updateButtomLayoutOhter();
		initAds();
		initUi();
		initListener();
		initData();
		
		// Starts with the no-network layout hidden; it reappears only through a load attempt made
		// while offline.
		showReloadLayout(false);
	}

	// 获取上个界面传递的参数
	private void getParentData() {
		// Arguments override constructor values, but category, isTag, HotAlbumMode and position
		// are read only when a "title" key is present; without it position becomes -1.
		if (getArguments() != null) {
			if (getArguments().containsKey("title")) {
				title=getArguments().getString("title");
				initCommon();
				setTitleText(title);
				if (getArguments().containsKey("category")) {
					category = getArguments().getInt("category");
				}
				if (getArguments().containsKey("isTag")) {
					isTag = getArguments().getBoolean("isTag");
				}
				if (getArguments().containsKey("HotAlbumMode")) {
					HotAlbumMode albumMode=(HotAlbumMode) getArguments().getSerializable("HotAlbumMode");
					// A preloaded first page arrives together with its totalCount, so the
					// next-page checks work without a fetch.
					dataList = albumMode.list;
					totalCount = albumMode.totalCount;
				}
				if (getArguments().containsKey("position")) {
					position = getArguments().getInt("position");
				}
			}else{
				position =-1;
			}
		}
		// With no title from either source, the title comes from the app data manager and position
		// -1 selects the second-level URL.
		if (title==null){
			title=AppDataModelManage.getInstance().getTitle();
			this.position=-1;
		}
	}

	/** ui操作区  Start **/
	
	private void initUi() {
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
	}
	
	// 初始化监听器
	private void initListener() {
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling down resets to page 1; onPostExecute then clears the list and refills it
				// in place.
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// pageId is the next page to fetch, so (pageId-1)*pageSize counts items already
				// requested. With pageSize 16, totalCount 40 and pageId 4, 48 is not below 40, so
				// the toast shows and the spinner stops.
				if (((pageId-1) * pageSize) < totalCount) {
					if(!loadingNextPage){
						loadDataListData();
					}
				} else {
					showToast("没有更多专辑");
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// dataList backs the adapter, so the position is checked against the grid's count
				// before indexing it.
				if(mGridView != null && mGridView.getCount() > position){
					HotAlbum hotAlbum = dataList.get(position);
					if (hotAlbum != null) {
						// Selected albums go to SelectedAlbumFragment as their own JSON; others
						// are converted by ModelHelper and opened in AlbumNewFragment.
						if(hotAlbum.selected){
							Bundle bundle=new Bundle();
							bundle.putString("album", JSON.toJSONString(hotAlbum));
							startFragment(SelectedAlbumFragment.class,bundle);							
						}else{
							Bundle bundle=new Bundle();
							bundle.putString("album", JSON.toJSONString(ModelHelper.toAlbumModelForSelected(hotAlbum)));
							startFragment(AlbumNewFragment.class,bundle);
						}
						
					}
				}
				
				
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops near the end, the next page is preloaded. With 32 items,
				// loadIndex is 32-7=25, so a last visible position of 26 or more starts a fetch if
				// pages remain.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int preLoadNum = 7;
					int count = view.getCount();
					
					if (count <= preLoadNum) {
						preLoadNum = 1;
					}
					
					int loadIndex = 0;
					if (count > preLoadNum) {
						loadIndex = count - preLoadNum;
					}else {
						loadIndex = count - 1;
					}
					
					if (view.getLastVisiblePosition() > loadIndex) {
						if (((pageId - 1) * pageSize) < totalCount) {
							// Checks the task's own status as well as the flag before starting
							// another request.
							if (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
								if(!loadingNextPage){
									loadDataListData();
								}
							}
						}
					}
				}
			}
			

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the refresh indicator and retries the current pageId.
				mPullRefreshGridView.setRefreshing();
				loadDataListData();
			}
		});
	}

	private void initData() {
		// Without a preloaded list, a fetch starts only when a category argument exists; the
		// refresh indicator is shown after a 150 ms delay.
		if (dataList==null){
			if (getArguments() != null) {
				if (getArguments().containsKey("category")) {
					category = getArguments().getInt("category");
					mPullRefreshGridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullRefreshGridView.setRefreshing();
						}
					}, 150);
					
					loadDataListData();
				}
			}
		}else{
			// A preloaded list counts as page 1, so the next request asks for page 2.
			pageId++;
			mAdapter = new AlbumHotAdapter(getActivity(), dataList);
			mGridView.setAdapter(mAdapter);
		}
		
	}
	
	/** ui操作区  End **/
	
	
	
	
	private void showReloadLayout(boolean isShow) {
		// The no-network layout appears only when asked and there is nothing to show; existing
		// albums stay visible offline.
		if (isShow && (dataList == null || dataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/** 数据加载区  Start **/
	
	private void loadDataListData() {
	// Offline, the spinner stops and the reload layout is offered instead of starting a task.
	if(ToolUtil.isConnectToNetwork(getActivity())){
			
			mDataLoadTask = new AsyncTask<Void, Void, List<HotAlbum>>() {

				@Override
				protected void onPreExecute() {

					loadingNextPage=true;
				}
		
				@Override
				protected List<HotAlbum> doInBackground(Void... params) {
					// 获取推荐列表的api
					String requestUrl="";
					// position -1 uses the sub-app id alone; tag mode appends
					// common_tag/category/URL-encoded title, with "全部" sent as "all"; otherwise
					// common_category/category.
					if(position==-1){
						//二级界面加载
						 requestUrl = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId();
					}else if (isTag){
						//精品电台
						  String tag=URLEncoder.encode(title);
						  if("全部".equals(title)){
								tag="all";
							}
						  requestUrl = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId() + "/common_tag/"+category+"/" + tag;
					}else{
						//其他分类
						 requestUrl = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId()+"/common_category/"+category;
					}
					
					// 请求数据的参数
					HashMap<String, String> urlParams = new HashMap<String, String>();
					// The page number is the only query parameter.
					urlParams.put("page_id", "" + pageId);
					// 请求数据
					String result = new HttpUtil(getActivity()).executeGet(requestUrl, urlParams);
					
					List<HotAlbum> data = null;
					
					// A null response, a ret other than "0" or any parse exception leaves data
					// null, which onPostExecute reports as a toast.
					if (result == null) {
					} else {
						Logger.log("result:" + result);
						try {
							JSONObject json = JSON.parseObject(result);
							String ret = json.get("ret").toString();
							if ("0".equals(ret)) {
								String json_data;
								// Tag requests with a real position carry paging fields at the top
								// level; the other requests nest them in an "albums" object.
								// totalCount is taken only while it is still 0, so the first
								// response sets it.
								if (isTag && position!=-1){
									if (totalCount == 0) {
										totalCount = json.getIntValue("totalCount");
									}
									maxPageId = json.getInteger("maxPageId");
									pageSize = json.getIntValue("pageSize");
									// 获取专辑列表的数据
									json_data = json.get("list").toString();
								}else{
									 json_data = json.getString("albums");
									 JSONObject albums=JSON.parseObject(json_data);
									if (totalCount == 0) {
										totalCount = albums.getIntValue("totalCount");
									}
									maxPageId = albums.getInteger("maxPageId");
									pageSize = albums.getIntValue("pageSize");
									// 获取专辑列表的数据
									json_data = albums.get("list").toString();
								}
								// 将JSON数据转化为专辑对象数据
								data = JSON.parseArray(json_data, HotAlbum.class);
							}
						} catch (Exception e) {
							Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
						}
					}
					return data;
				}

				@Override
				protected void onPostExecute(List<HotAlbum> result){
					// If the fragment is no longer added, nothing is updated, including the flag
					// and the spinner.
					if (isAdded()) {
						loadingNextPage=false;
						mPullRefreshGridView.onRefreshComplete();
						
						//无数据
						if (result == null) {
							showToast("无网络数据");
						}else{
							// The first result creates the adapter; page 1 replaces the list
							// contents in place so the adapter keeps the same list; later pages
							// append.
							if (dataList==null){
								dataList=result;
								mAdapter = new AlbumHotAdapter(getActivity(), dataList);
								mGridView.setAdapter(mAdapter);	
							}else{
								if(pageId==1){
									dataList.clear();
									dataList.addAll(result);
								}else{
								dataList.addAll(result);
								}
								mAdapter.notifyDataSetChanged();
							}
							
							if (moreDataAvailable()) {
							}
							// pageId advances only after a successful page, so a failed page is
							// requested again on the next trigger.
							pageId ++;
						}
					}

				}
			};
			mDataLoadTask.execute();
		} else {
			mPullRefreshGridView.onRefreshComplete();
			showReloadLayout(true);
		}

	}
	
	// 是否有更多数据
	private boolean moreDataAvailable() {
		// True when the pages up to pageId hold fewer than totalCount items: with pageId 2,
		// pageSize 16 and totalCount 40, 32 is below 40.
		return (pageId*pageSize) < totalCount;
	}
	

}
