/*
 * Shows a search screen that lists saved search words until a keyword is searched, then lists
 * album results fetched from the server in the same list. onActivityCreated wires the views and
 * loads the history from SharedPreferences under "history_search_word". The search button records
 * the keyword in the in-memory history and starts a page-1 request. That request swaps the adapter
 * from WordAssociateAdapter to SearchAlbumAdapter, and both adapters read mItems, so each path
 * clears or refills it before notifying. The footer TextView is status text and also the button
 * for clearing history or retrying, and onPause writes the history back.
 */
package com.ximalaya.subting.android.fragment.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.search.SearchAlbumAdapter;
import com.ximalaya.subting.android.adapter.search.WordAssociateAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.search.AssociateModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchFragment extends BaseActivityLikeFragment{
	
	private EditText mSearchTxt;
	private View mClear;
	private Button mSearchBtn;
	private BounceHeadListView mListView;
	private TextView mFooter;
	private View mHeader;
	private View mFloatHeader;
	private RadioGroup mSortRadio;
	
	/**
	 * Backing list for whichever adapter is set: it holds AssociateModel history entries at first
	 * and AlbumModelNew results after a search, hence the Object type.
	 */
	private List<Object> mItems=new ArrayList<Object>();
	private BaseAdapter mAdapter;
	/**
	 * In-memory search history, with the newest entries at the end. It is null until loaded from
	 * preferences or created by the first search.
	 */
	private List<AssociateModel> mHistory;
	
	/**
	 * 1-based page sent with each request. search resets it to 1, and the retry listener reuses
	 * its current value.
	 */
	private int mPageId=1;
	private int mPageSize=15;
	private int mMaxPage;
	private String mKeyWord;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.frg_search, null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
		initData();
	}
	
	private void initUI(){
		mSearchTxt=(EditText)findViewById(R.id.search_et);
		mClear=findViewById(R.id.clear_search_text);
		mSearchBtn=(Button)findViewById(R.id.search_button);
		mListView=(BounceHeadListView)findViewById(R.id.list);
		mHeader=LayoutInflater.from(mActivity).inflate(R.layout.finding_hot_album_header, mListView,false);
		// addHeaderView is given the sort radio-group layout and the wrapper, and its return value
		// is cast to RadioGroup. mSortRadio is looked up inside the inflated header.
		mFloatHeader=  (RadioGroup)mListView.addHeaderView(mHeader, R.layout.hot_album_sort_radio_group, (RelativeLayout)findViewById(R.id.list_wrapper));
		mSortRadio=(RadioGroup)mHeader.findViewById(R.id.float_view);
		
		mFooter=new TextView(mActivity);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(ToolUtil.dp2px(mActivity, 5), ToolUtil.dp2px(mActivity, 2), ToolUtil.dp2px(mActivity, 5), ToolUtil.dp2px(mActivity, 2));
		mFooter.setTextColor(mActivity.getResources().getColor(R.color.black));
		mFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		mFooter.setLayoutParams(lp);
		mListView.addFooterView(mFooter);
		// The list starts in history mode. Once loadSearch replaces this adapter, the instanceof
		// checks in search and mClearHistory skip the history refresh.
		mAdapter=new WordAssociateAdapter(this,mItems,2);
		mListView.setAdapter(mAdapter);
		mClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchTxt.setText("");
				mKeyWord=null;
			}
		});
		mSearchBtn.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// The trimmed keyword is kept in mKeyWord so the retry listener can resend it. A
				// blank entry only shows a prompt toast.
				mKeyWord=mSearchTxt.getEditableText().toString().trim();
				if(TextUtils.isEmpty(mKeyWord)){
					Toast.makeText(mActivity, "请输入关键字", Toast.LENGTH_SHORT).show();
				}else{
					search(mKeyWord,true);
				}
				
			}
		});
	}
	
	private void initData(){
		loadHistory();
	}
	
	/**
	 * Preferences are read only while mHistory is null, and later calls reuse it. A parse failure
	 * is ignored and leaves mHistory null, which falls into the no-history footer branch.
	 */
	private void loadHistory(){
		mItems.clear();
		if(mHistory==null){
			String historyString = SharedPreferencesUtil.getInstance(mActivity).getString("history_search_word");
			if (!TextUtils.isEmpty(historyString)) {
				try {
					mHistory = JSON.parseArray(historyString, AssociateModel.class);
				} catch (Exception e) {
				}
			}
		}
		
		if (mHistory != null&&mHistory.size()>0) {
			mItems.addAll(mHistory);
			mFooter.setText("清除历史记录");
			mFooter.setOnClickListener(mClearHistory);
		}
		else{
			mFooter.setText("无搜索历史");
			mFooter.setOnClickListener(null);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Attached to the footer only while mHistory holds entries, so mHistory is non-null here. It
	 * clears memory only; the emptied list reaches preferences on the next onPause.
	 */
	private OnClickListener mClearHistory=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mItems.clear();
			mHistory.clear();
			mFooter.setText("无搜索历史");
			if(mAdapter!=null&&mAdapter instanceof WordAssociateAdapter){
				mAdapter.notifyDataSetChanged();
			}
			mFooter.setOnClickListener(null);
		}
	};
	
	/**
	 * Moves the keyword to the end of the history by first removing every entry with the same
	 * title, so searching "a" with history [a, b] leaves [b, a].
	 */
	private void search(String keyword,boolean load){
		AssociateModel model=new AssociateModel();
		model.title=keyword;
		model.type="album";
		if(mHistory==null){
			mHistory=new ArrayList<AssociateModel>();
		}
		{
			// Removal goes through the iterator, because removing from mHistory directly inside
			// the loop would throw ConcurrentModificationException.
			Iterator<AssociateModel> it = mHistory.iterator();
			while (it.hasNext()) {
				AssociateModel am = it.next();
				if (keyword.equals(am.title)) {
					it.remove();
				}
			}
		}
		
		mHistory.add(model);
		if(mAdapter!=null&&mAdapter instanceof WordAssociateAdapter){
			mItems.clear();
			mItems.addAll(mHistory);
			mAdapter.notifyDataSetChanged();
			mFooter.setText("清除历史记录");
			mFooter.setOnClickListener(mClearHistory);
		}
		// When load is false the word is only recorded; when true, paging also restarts at 1 and a
		// fetch starts.
		if(load){
			mPageId=1;
			loadSearch(model);
		}
	}
	
	/**
	 * The footer's click is disabled while the request runs. Every failure branch below re-enables
	 * it as a retry button.
	 */
	private void loadSearch(final AssociateModel model){
		if(mPageId==1){
			mItems.clear();
		}
		mFooter.setVisibility(View.VISIBLE);
		mFooter.setText("正在搜索...");
		mFooter.setOnClickListener(null);
		// The adapter is swapped once; later calls keep the SearchAlbumAdapter and only refresh
		// it.
		if(mAdapter!=null&&!(mAdapter instanceof SearchAlbumAdapter)){
			mAdapter=new SearchAlbumAdapter(this, mItems);
			mListView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
		// Only model.title is sent (as condition), so the bare models built by the retry listener
		// are enough.
		String url=ApiUtil.getSubAppHost()+"search/"+AppDataModelManage.getInstance().getId()+"/album";
		RequestParams params=new RequestParams();
		params.put("condition", model.title);
		params.put("page", ""+mPageId);
		params.put("pageSize", ""+mPageSize);
		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
			
			@Override
			public void onSuccess(String responseContent) {
				if(TextUtils.isEmpty(responseContent)){
					mFooter.setText("网络状态不好，点击重新搜索");
					mFooter.setOnClickListener(mReLoadSearch);
				}
				else{
					 JSONObject json = null;
					 try {
						json=JSON.parseObject(responseContent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A parse failure leaves json null, so it shares the retry branch with a
					// non-zero ret code.
					if(json==null||json.getIntValue("ret")!=0){
						mFooter.setText("网络状态不好，点击重新搜索");
						mFooter.setOnClickListener(mReLoadSearch);
					}else{
						JSONObject responseJson=json.getJSONObject("response");
						if(responseJson==null){
							mFooter.setText("网络状态不好，点击重新搜索");
							mFooter.setOnClickListener(mReLoadSearch);
						}else{
							mMaxPage=responseJson.getIntValue("maxPageId");
							JSONArray docJson=responseJson.getJSONArray("docs");
							if(docJson==null){
								mFooter.setText("网络状态不好，点击重新搜索");
								mFooter.setOnClickListener(mReLoadSearch);
							}else{
								List<AlbumModelNew> list=null;
								try {
									list=JSON.parseArray(docJson.toJSONString(), AlbumModelNew.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(list==null||list.size()<=0){
									mFooter.setText("无网络数据，点击重新搜索");
									mFooter.setOnClickListener(mReLoadSearch);
								}
								else{
									// Results replace the list contents whatever mPageId is, and
									// the footer is hidden on success.
									mItems.clear();
									mItems.addAll(list);
									mAdapter.notifyDataSetChanged();
									mFooter.setVisibility(View.GONE);
								}
								
							}
							
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onNetError(int errorNo, String strMsg) {
				mFooter.setText("网络状态不好，点击重新搜索");
				mFooter.setOnClickListener(mReLoadSearch);
			}
		});
		
	}
	
	/**
	 * Rebuilds a model from mKeyWord and repeats the request at the current mPageId without
	 * touching the history.
	 */
	private OnClickListener mReLoadSearch=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AssociateModel model=new AssociateModel();
			model.title=mKeyWord;
			loadSearch(model);
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	private void saveHistory(){
		try {
			SharedPreferencesUtil.getInstance(mActivity).saveString("history_search_word",
					 JSON.toJSONString(mHistory));
		} catch (Exception e) {
		}
	}
	
	/**
	 * History is saved before the base onPause, and any serialization or storage error is ignored
	 * without notice.
	 */
	@Override
	public void onPause() {
		saveHistory();
		super.onPause();
	}
	
}
