/*
 * Shows a paged list of albums fetched for one selected album id and lets the user add that album
 * to or remove it from the local collection. onActivityCreated reads the arguments first, then
 * builds the views, wires the listeners and starts the first load. Pull-to-refresh and scrolling
 * near the bottom both call loadDataListData. That method runs an AsyncTask which shares pageId,
 * totalCount, pageSize, dataList and loadingNextPage with the listeners. loadingNextPage and the
 * task status keep a second request from starting while one is running.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumSelectedAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

public class SelectedAlbumFragment extends BaseActivityLikeFragment{
	public static final String ALBUM = "album";
	public static final String ALBUM_ID = "album_id";
	
	/** 上一个页面传过来的数据 **/
	private HotAlbum hotAlbum;
	private String albumTitle;
	/**
	 * Id sent in the request path; -1 means no id was passed, and then every load returns null and
	 * only a toast is shown.
	 */
	private long selectId = -1;
	
	private ImageView goSetImageview;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	/**
	 * Set to true in the task's onPreExecute and back to false in onPostExecute, and blocks
	 * refresh and scroll loads while a request is in flight.
	 */
	private boolean loadingNextPage = false;
	
	/** 数据相关 */
	private List<AlbumModel> dataList;
	private PullToRefreshListView mListView;
	private RelativeLayout mFooterViewLoading;
	private AlbumSelectedAdapter mOtherAlbumAdapter;
	private AsyncTask mDataLoadTask;

	/**
	 * pageId is the next page to request, reset to 1 on refresh; pageSize and totalCount are
	 * overwritten from the server response.
	 */
	private int pageId = 1, totalCount = 0, pageSize = 20, maxPageId = 0;
	
	private AlbumModel mAlbumModel;
	private boolean isSelected = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_selected_album,null) ;
		return  fragmentBaseContainerView ;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before initUI because the title and the collected state that initUI shows come from
		// the arguments.
		getParentData();
		((MainTabActivity)getActivity()).updateButtomLayoutOhter();
		initAds() ;
		initUI();
		// Listeners are attached before initData so the refresh listener is in place when the list
		// is put into its refreshing state.
		initListener();
		initData();
		showReloadLayout(false);
	}
	
	private void initUI(){
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.VISIBLE);
		if (isSelected) {
			nextButton.setImageResource( R.drawable.album_selected_btn_selector);;
		}else {
			nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
		}

		// 加载更多内容
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		showFooterView(BaseFragment.FooterView.HIDE_ALL);
		
		setTitleText(albumTitle);
	}
	
	// init data 
	private void initData() {
		mListView.toRefreshing();
	}
	
	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		        	// With 30 rows the load triggers once the last visible position passes 25;
		        	// with 3 rows it passes 2.
		        	int loadPosition = view.getCount() > 5 ? view.getCount() - 5 : view.getCount() -1;
		            // pageId is already one past the last loaded page, so after page 1 of 45 items
		            // (pageId 2, pageSize 20) this gives 20 < 45 and loads more. While totalCount
		            // is still 0 it is never true, so no scroll load happens before the first
		            // successful response.
		            if(view.getLastVisiblePosition() > loadPosition && (pageId-1)*pageSize < totalCount){
		    	    	if(mDataLoadTask==null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING){
		    	    		if (!loadingNextPage) {
		    	    			showFooterView(BaseFragment.FooterView.LOADING);
		    	    			loadDataListData();
							}
		    	    	}
		            }
		        }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// List positions include the header rows, so they are subtracted to index into
				// dataList.
				int innerPostion = position - mListView.getHeaderViewsCount();
				if (dataList==null)  return;
				if (dataList.size() == 0) 	return ;
				if(innerPostion >= 0 && innerPostion < dataList.size()){
					Bundle b = new Bundle() ;
					b.putLong(ALBUM_ID, dataList.get(innerPostion).albumId) ;
					startFragment(AlbumNewFragment.class, b);
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the collected state: removes the album from or saves it to the local
				// album list and swaps the button image to match.
				if (isSelected) {
					AlbumModelManage.getInstance().deleteAlbumInLocalAlbumList(ModelHelper.toAlbumModelForSelected(hotAlbum));
					nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
				}else {
					nextButton.setImageResource(R.drawable.album_selected_btn_selector);
					AlbumModelManage.getInstance().saveAlbumModel(ModelHelper.toAlbumModelForSelected(hotAlbum));
				}
				// Session flag telling the collected-albums screen to reload.
				Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
				isSelected = isSelected?false:true;
			}
		});
	}
	
	
	// 获取和解析上个页面传递过来的数据
	private void getParentData(){
		if (getArguments()!=null) {
			if (getArguments().containsKey(ALBUM)) {
				String json = getArguments().getString(ALBUM);
				hotAlbum = JSON.parseObject(json, HotAlbum.class);
				albumTitle = hotAlbum.title;
				// Uses album_id unless it is 0, then falls back to id; for example album_id 0 and
				// id 42 gives 42.
				selectId = (hotAlbum.album_id == 0)?hotAlbum.id:hotAlbum.album_id;
			}
			// An explicit ALBUM_ID argument overrides the id taken from the album JSON.
			if (getArguments().containsKey(ALBUM_ID)) {
				selectId = getArguments().getLong(ALBUM_ID);
			}
		}
		mAlbumModel = new AlbumModel();
		mAlbumModel.albumId = selectId;
		// Only albumId is filled in, and it is used just to ask whether this album is already
		// collected.
		isSelected = AlbumModelManage.getInstance().isHadCollected(mAlbumModel);
	}
	
	
	// 是否显示重新加载
	private void showReloadLayout(boolean show){
		// The no-network layout appears only when nothing has been loaded yet; a list that already
		// has rows keeps them on screen.
		if (show && (dataList==null || dataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
		}else {
			noNetLayout.setVisibility(View.GONE);
		}
	}
	
	// 设置列表底部的状态
	private void showFooterView(BaseFragment.FooterView view){
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (view==BaseFragment.FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		}else if (view==BaseFragment.FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		}else if (view==BaseFragment.FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		}else if (view==BaseFragment.FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		}else if (view==BaseFragment.FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}
	
	private void loadDataListData(){
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumModel>>(){
				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				};
				
				@Override
				protected List<AlbumModel> doInBackground(Void... params) {
					List<AlbumModel> albumlist = null ;
					if (selectId!=-1) {
						// Request path is host, app id, "/selected/" and the album id, with the
						// page number passed as page_id.
						String url =  ApiUtil.getSubAppHost()+AppDataModelManage.getInstance().getId()+"/selected/"+selectId;
						HashMap<String, String> apiParams = new HashMap<String, String>();
						apiParams.put("page_id", ""+pageId);
						
						HttpUtil phttpUtil = new HttpUtil(getActivity());
						String result = phttpUtil.executeGet(url, apiParams);
						if (result != null) {
							Logger.log("result:"+result);
							try {
								JSONObject jobj = JSON.parseObject(result);
								String resultCode = jobj.get("ret").toString();
								// Only ret equal to "0" counts as success; any other code or a
								// parse exception leaves albumlist null.
								if("0".equals(resultCode)){//加载成功
									// totalCount is taken only from the first successful response
									// and is kept for later pages and refreshes.
									if (totalCount == 0) {
										totalCount = jobj.getIntValue("totalCount");
									}
									maxPageId = jobj.getInteger("maxPageId");
									pageSize = jobj.getIntValue("pageSize");
									albumlist = JSON.parseArray(jobj.get("list").toString(), AlbumModel.class);
								}
							} catch (Exception e) {
								Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
							}
						}
					}
					return albumlist;
				}
				
				@Override
				protected void onPostExecute(List<AlbumModel> result) {
					// Skips all UI work if the fragment has been detached before the request
					// finished; loadingNextPage then stays true.
					if(isAdded()){
						loadingNextPage = false;
						mListView.onRefreshComplete();
						// On failure pageId is not advanced, so the next attempt asks for the same
						// page again.
						if (result == null) {
							showToast("无网络数据");
						}else {
							if (dataList == null) {//第一次加载
								// The adapter wraps this same list object, so later pages change
								// it in place and are shown through notifyDataSetChanged.
								dataList = result;
								mOtherAlbumAdapter = new  AlbumSelectedAdapter(getActivity(), dataList);
								mListView.setAdapter(mOtherAlbumAdapter);
							}else {
								// pageId 1 here means a pull-to-refresh, so the old rows are
								// replaced instead of appended.
								if (pageId == 1) {//刷新，下拉
									dataList.clear();
									dataList.addAll(result);
								}else {
									dataList.addAll(result);
								}
								mOtherAlbumAdapter.notifyDataSetChanged();
							}
							// Checked before pageId++, so it compares against the page just
							// loaded.
							if (moreDataAvailable()) {
								showFooterView(BaseFragment.FooterView.MORE);
							}else {
								showFooterView(BaseFragment.FooterView.HIDE_ALL);
							}
							// Advances to the next page only after a successful load.
							pageId++;
						}
					}
				}
			}.execute();
		}else {
			// Offline: ends the refresh animation without starting a task and shows the reload
			// layout if the list is empty.
			mListView.onRefreshComplete();
			showReloadLayout(true);
		}
	}
	/**
	 * True while the pages loaded so far hold fewer items than totalCount. For example, pageId 2
	 * and pageSize 20 give 40 < 45, which is true.
	 */
	private boolean moreDataAvailable(){
		return pageId*pageSize<totalCount;
	}
}
