/*
 * Shows album search results for a search word taken from the fragment arguments, loaded page by
 * page into a pull-to-refresh list. A refresh resets to page 1. Scrolling near the end or tapping
 * the footer asks for the next page. Each load runs an AsyncTask that fetches and parses one page
 * off the UI thread. On the UI thread it then replaces or appends to dataList, advances pageId and
 * sets the footer and the no-network layout. The loadingNextPage flag keeps refresh, footer taps
 * and scrolling from starting a second load while one is running.
 */
package com.ximalaya.subting.android.fragment.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SearchAlbumAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.SlideRightOutView;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索结果专辑列表
 */
public class SearchAlbumFragment extends BaseActivityLikeFragment {
	
	private SlideRightOutView mSlideRightOutView;
	private PullToRefreshListView mListView; 

	/**
	 * Total number of matches reported by the server; written inside doInBackground and read by
	 * the scroll listener and moreDataAvailable.
	 */
	private int totalCount = 0;
	/**
	 * One-based number of the next page to request; it only advances after a non-empty page has
	 * been shown.
	 */
	private int pageId = 1;
	private int pageSize = 15;
	private String url = "m/category_track_list";
		
    private SearchAlbumAdapter mSoundsHotAdapter; 
    private List<SearchAlbum> dataList;
    private AsyncTask mDataLoadTask;
    private RelativeLayout noNetLayout;
    private Button reloadButton;
    private RelativeLayout  mFooterViewLoading; 
    /**
     * Set in onPreExecute and cleared in onPostExecute, so it is true for the whole life of a
     * running load.
     */
    private boolean loadingNextPage = false;
	
    /**
     * Stays null when the arguments carry no "search_word", and is then sent as the condition
     * unchanged.
     */
    private String searchWord;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.act_search_personal_radio, container, false);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initCommon();
		if(getArguments()!=null&&getArguments().containsKey("search_word")){
			searchWord = getArguments().getString("search_word");
			setTitleText("搜索  "+searchWord);
		}
		
		((MainTabActivity)getActivity()).updateButtomLayoutOhter();  
        initUi();
		initListener();
		// Runs after initListener so that the first refresh finds its listeners already
		// registered.
		initData();
	}
	
	private void initUi() {
		mSlideRightOutView = (SlideRightOutView)findViewById(R.id.slideRightOutView);  
		mListView =  (PullToRefreshListView)findViewById(R.id.listview);
		dataList = new ArrayList<SearchAlbum>();
		mSoundsHotAdapter=new SearchAlbumAdapter(getActivity(),dataList);
		mListView.setAdapter(mSoundsHotAdapter); 
		 
		noNetLayout = (RelativeLayout)findViewById(R.id.no_net_layout);
		reloadButton = (Button)findViewById(R.id.reload_button); 
		
		// The footer is added once and hidden until a load decides its state.
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);  
		showFooterView(FooterView.HIDE_ALL); 
	}
	
    /**
     * Each state sets the footer text, the spinner visibility and whether a tap on the footer
     * starts a load. MORE, NO_CONNECTION and NO_DATA stay clickable so a tap retries. LOADING is
     * not clickable. HIDE_ALL hides the whole footer.
     */
    private void showFooterView(FooterView footerView) {      
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (footerView == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (footerView == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (footerView == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (footerView == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true); 
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);			
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (footerView == FooterView.HIDE_ALL) {
		    mFooterViewLoading.setClickable(true); 
		     mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);				
		     mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);	
		     mFooterViewLoading.setVisibility(View.GONE);	 
		}
	}
	
	private void initData(){
		mListView.toRefreshing(); 
	} 
   
	private void initListener() {
		 
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() { 
				// While a load runs the pull is ignored. The list keeps showing its refresh state
				// until that load's onPostExecute calls onRefreshComplete.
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
				if(!loadingNextPage){
				    showFooterView(FooterView.LOADING);  
					loadDataListData();
				}
			}
		});  
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==SCROLL_STATE_IDLE){ 
					// getCount includes header and footer rows. For example, a count of 17 gives a
					// threshold of 12, so a load starts once position 13 or later is visible.
					int realCount = view.getCount();
					if(realCount>5){
						realCount = realCount-5;
					}else{
						realCount = realCount-1;
					}
					// (pageId-1)*pageSize is the number of rows already covered by loaded pages.
					// For example, after page 1, pageId is 2, and 15 < totalCount 40 allows
					// another load.
					if(view.getLastVisiblePosition()>realCount && (pageId-1) * pageSize < totalCount && (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING)&&!loadingNextPage){
						showFooterView(FooterView.LOADING);
						loadDataListData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count header rows, so they are subtracted. The footer row lands at or
				// past dataList.size() and is rejected by the bounds check.
				int tempPostion = position-mListView.getHeaderViewsCount();
				if(dataList!=null && tempPostion<dataList.size() && tempPostion>=0){
				    Bundle bundle = new Bundle();
				    bundle.putLong("album_id", dataList.get(tempPostion).id);
					startFragment(AlbumNewFragment.class, bundle);	
			    }
			}
		});  
	}
	
	private void showReloadLayout(boolean isShow){
		// The full-screen reload layout is only used when nothing is listed; with rows on screen,
		// errors go to the footer instead.
		if(isShow&&(dataList==null||dataList.size()==0)){
			noNetLayout.setVisibility(View.VISIBLE);
			showFooterView(FooterView.HIDE_ALL);
		}else{
			noNetLayout.setVisibility(View.GONE);
		}
	} 
	
	private void loadDataListData() {
		// When offline no task is created. The refresh state is stopped, and the footer and reload
		// layout show the failure.
		if(ToolUtil.isConnectToNetwork(getActivity())){
			mDataLoadTask = new AsyncTask<Void, Void, List<SearchAlbum>>() {

				@Override
				protected void onPreExecute() { 
					loadingNextPage = true;
					showReloadLayout(false);
				}
				
				@Override
				protected List<SearchAlbum>  doInBackground(Void... params) 
				{
                    String url = ApiUtil.getSubAppHost()+"search/"+AppDataModelManage.getInstance().getId()+"/album";  
					HashMap<String,String> param = new HashMap<String,String>();
					param.put("condition", searchWord);
					param.put("page", ""+pageId);
					param.put("pageSize", ""+pageSize);
					
					String result = new HttpUtil(getActivity()).executeGet(url,param);
					Logger.log("result:"+result); 
					
					// The list stays null when ret is non-zero or parsing throws, for example when
					// "docs" is missing and toString hits null. onPostExecute treats null as
					// failure and an empty list as no results.
					List<SearchAlbum> list = null;
					try {
						JSONObject jsonObject = JSON.parseObject(result);
						int cod = jsonObject.getIntValue("ret");
						if (cod == 0) {
							JSONObject response = jsonObject.getJSONObject("response");	
							// Assigned on the background thread before the UI thread reads it in
							// onPostExecute.
							totalCount = response.getIntValue("totalCount");
							list = JSON.parseArray(response.get("docs").toString(),SearchAlbum.class);
							if(list ==null){
								list = new ArrayList<SearchAlbum>();
							} 
						}
					} catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage() + Logger.getLineInfo());
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<SearchAlbum> result)
				{ 
					// The task can finish after the fragment is detached; the UI is only touched
					// while it is still added.
					if(SearchAlbumFragment.this!=null&&SearchAlbumFragment.this.isAdded()){
						loadingNextPage = false;
						mListView.onRefreshComplete();
						if(result == null) {
							showReloadLayout(true);
							Toast.makeText(getActivity(), "无网络数据", Toast.LENGTH_SHORT).show(); 
							// With rows already shown, the failure is also marked in the footer,
							// while showReloadLayout(true) above stays hidden.
							if(dataList.size()>0){
								showFooterView(FooterView.NO_DATA);
							}
						} else {  
							if(result.size() == 0){
								showReloadLayout(false);
								if(dataList.size()>0){ 
									showFooterView(FooterView.HIDE_ALL);   
								}else{ 
									mFooterViewLoading.setVisibility(View.VISIBLE); 
									mFooterViewLoading.setClickable(false);
									mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
									((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("没有搜索到相关数据"); 
									mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);				
								}
							}else{
								// Page 1 comes from a refresh, so it replaces the old rows; later
								// pages are appended.
								if (pageId == 1) {
									dataList.clear();
									dataList.addAll(result);
									mSoundsHotAdapter.notifyDataSetChanged();
								} else {
									dataList.addAll(result);
									mSoundsHotAdapter.notifyDataSetChanged();
								}
								
								// Checked before pageId++, so pageId is still the page just
								// loaded. For example, with page 2, pageSize 15 and totalCount 40,
								// 30 < 40 shows MORE.
								if(moreDataAvailable()){
									showFooterView(FooterView.MORE);
								}else{
									showFooterView(FooterView.HIDE_ALL);
								}
								// Not reached on failure or an empty page, so a retry asks for the
								// same page again.
								pageId++;  
								showReloadLayout(false); 
							}
						}
					}
				} 
			}.execute();  
		}else{
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION); 
			showReloadLayout(true);
			Toast.makeText(getActivity(), "无网络连接", Toast.LENGTH_SHORT).show(); 
		} 
    }
 
	/**
	 * Display states for the list footer, applied by showFooterView.
	 */
	private enum FooterView {MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA}
	/**
	 * Meaningful only while pageId is the page just loaded, before onPostExecute increments it.
	 */
	private boolean moreDataAvailable(){
		return pageId * pageSize < totalCount;
	} 
}
