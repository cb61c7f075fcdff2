/*
 * Provides a search-suggestion screen. Each edit to the search box fires a background request for
 * matching album suggestions, and the list shows those suggestions or, when none arrive, the saved
 * search history. History is read from SharedPreferences under "history_search_word" in initData
 * and written back in onDestroyView. historyList keeps the newest word first, and dataList is what
 * the adapter shows. Picking an entry with a positive id opens that album directly, while typed
 * words and id-less entries go through searchAciton to the album search results screen.
 */
package com.ximalaya.subting.android.fragment.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AssocicateAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.model.search.AssociateModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WordAssociatedFragment extends BaseActivityLikeFragment implements OnClickListener {
	private ListView listView;
	/**
	 * Footer is both the clear-history button and the no-history notice; it is hidden while
	 * suggestions are shown.
	 */
	private TextView footerView;
	private List<AssociateModel> historyList;
	/**
	 * Rows shown by the adapter: a copy of the history at start, replaced by each suggestion
	 * response, and refilled from historyList when a response brings nothing.
	 */
	private List<AssociateModel> dataList;
	private AssocicateAdapter adapter;
	private EditText searchText;
	private Button searchButton;
	private View clearSearchText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.act_word_associated, container,
				false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();
		initData();
		initListener();
		((MainTabActivity)getActivity()).updateButtomLayoutOhter();
		fragmentBaseContainerView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				openSoftInput();
			}
		}, 400);
	}
	
	private void initUi() {
		listView = (ListView) findViewById(R.id.list);
		footerView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.simple_list_item_1, listView, false);
		footerView.setGravity(Gravity.CENTER);
		listView.addFooterView(footerView, null, true);

		searchButton = (Button) findViewById(R.id.search_button);
		searchText = (EditText) findViewById(R.id.search_et);
		clearSearchText = findViewById(R.id.clear_search_text);
	}
	
	private void initData() {
		String historyString = SharedPreferencesUtil.getInstance(getActivity()).getString("history_search_word");
		if (!TextUtils.isEmpty(historyString)) {
			try {
				historyList = JSON.parseArray(historyString, AssociateModel.class);
			} catch (Exception e) {
			}
		}
		dataList = new ArrayList<AssociateModel>();
		// After this step historyList is never null, which searchAciton, the footer listener and
		// the task's finally block rely on.
		if (historyList == null) {
			historyList = new ArrayList<AssociateModel>();
		} else {
			dataList.addAll(historyList);
		}
		adapter = new AssocicateAdapter(getActivity(), dataList);
		if (dataList.size() != 0) {
			footerView.setText("清除历史记录");
		} else {
			footerView.setText("无历史记录");
		}
		listView.setAdapter(adapter);
	}
	
	private void initListener() {
		searchButton.setOnClickListener(this);
		clearSearchText.setOnClickListener(this);
		searchText.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the ACTION_DOWN event of key code 66 searches, so the key-up of the same
				// press does not search again. Other keys pass through unhandled.
				if (keyCode == 66
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					searchAciton(searchText.getText().toString(), true, 0L);
					handled = true;
				}
				return handled;
			}
		});
		
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A new task starts on every change, including clearing the box. Each response
				// replaces dataList when it arrives, and earlier tasks are not cancelled.
				new WordAssociateTask().execute(s.toString());
			}
		});
		
		footerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears both lists in memory only; the emptied history is persisted in
				// onDestroyView.
				dataList.clear();
				historyList.clear();
				adapter.notifyDataSetChanged();
				footerView.setText("无历史记录");
			}
		});
		
		listView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput();
				// Returning false lets the list still scroll and deliver item clicks after the
				// keyboard is hidden.
				return false;
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The bound check skips the footer row, whose position is dataList.size(). With 3
				// rows the footer sits at 3, and 3 <= 2 fails.
				if (dataList != null && position <= dataList.size() - 1) {
					AssociateModel as = dataList.get(position);
					// Entries with a positive id open the album page and are recorded without
					// opening search results; all others are searched by title.
					if(as.id>0){
						Bundle bundle=new Bundle();
						bundle.putLong("album_id", as.id);
						startFragment(AlbumNewFragment.class, bundle);
						searchAciton(as.title, false,as.id);
					}
					else{
						searchAciton(as.title, true,0L);
					}
					
				}
			}
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		hideSoftInput();
	}
	
	private void openSoftInput() {
		if (searchText != null) {
			searchText.requestFocus();
		}
		// The keyboard calls run only when mCon is set.
		if (mCon != null) {
			InputMethodManager imm = (InputMethodManager) mCon.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchText, 0);
		}
	}
	
	private void hideSoftInput() {
		if (searchText != null) {
			searchText.clearFocus();
		}
		if (mCon != null) {
			InputMethodManager imm = (InputMethodManager) mCon.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}
	
	/**
	 * Fetches album suggestions for one text value on a background thread, then rebuilds dataList
	 * on the main thread.
	 */
	private class WordAssociateTask extends AsyncTask<String, Void, String> {
		String scope = "all";
		
		@Override
		protected void onPreExecute() {
				scope = "album";
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url=ApiUtil.getSubAppHost()+"search/"+AppDataModelManage.getInstance().getId()+"/album_suggest";
			HashMap<String, String> apiParams = new HashMap<String, String>();
			// condition is sent only when exactly one argument is given, which the text watcher
			// always does.
			if (params != null && params.length == 1) {
				apiParams.put("condition", params[0]);
			}
			String resultJson =
					new HttpUtil(getActivity()).
					executeGet(url,apiParams);
			return resultJson;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject resultJson = JSON.parseObject(result);
				List<AssociateModel> albumList = null;
				// A non-zero ret leaves albumList null, so dataList is emptied and the finally
				// block shows the history.
				if (resultJson.getIntValue("ret") == 0) {
					albumList = JSON.parseArray(resultJson.getString("list"), AssociateModel.class);
					for (AssociateModel as : albumList) {
						as.type = "album"; //目前只有album返回，需要设置类型
					}
				}
				dataList.clear();
				if (albumList != null) {
					dataList.addAll(albumList);
				}
			} catch (Exception e) {
				// 解析失败时保留当前列表，由下方逻辑决定是否显示历史记录
			} finally {
				// Runs after success and failure alike, so the history shows whenever no
				// suggestions are in the list.
				if (dataList.size() == 0) {  //显示历史记录
					if (historyList.size() > 0) {
						dataList.addAll(historyList);
						footerView.setText("清除历史记录");
					} else {
						footerView.setText("无历史记录");
					}
					listView.setFooterDividersEnabled(true);
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
					listView.setFooterDividersEnabled(false);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_button) {
			searchAciton(searchText.getText().toString(), true, 0L);
		} else if (v.getId() == R.id.clear_search_text) {
			// Emptying the box also fires the text watcher, which requests suggestions for an
			// empty condition.
			searchText.setText("");
		}
	}
	
	public void searchAciton(String searchWord, boolean shallGotoSearchActivity, long id) { // 记录搜索历史并按需跳转搜索结果界面
		// The word is not trimmed, so a whitespace-only word passes this check.
		if (searchWord != null && !searchWord.equals("")) {
			// Only the first entry with the same title is removed. The break leaves the for-each
			// right after removal, before its iterator could throw
			// ConcurrentModificationException.
			for (AssociateModel as : historyList) {
				if (searchWord.equals(as.title)) {
					historyList.remove(as);
					break;
				}
			}
			AssociateModel as = new AssociateModel();
			as.title = searchWord;
			as.id=id;
			// The newest word goes to the front, so searching "b" with history [a, b] gives [b,
			// a].
			historyList.add(0, as);
			adapter.notifyDataSetChanged();
			if (shallGotoSearchActivity) {
				gotoActivity(searchWord);
			}

		} else {
			showToast("请输入搜索关键词！");
		}
	}
	
	private void gotoActivity(String searchWord) { // 跳转专辑搜索结果界面
		Bundle bundle=new Bundle();
		bundle.putString("search_word", searchWord);
		startFragment(SearchAlbumFragment.class, bundle);
	}
	
	@Override
	public void onDestroyView() {
		// Saved before super.onDestroyView under the same key SearchFragment reads and writes, so
		// both screens share one stored history.
		if (historyList != null) {
			String historyData = JSON.toJSONString(historyList);
			SharedPreferencesUtil.getInstance(getActivity()).saveString("history_search_word", historyData);
		}
		super.onDestroyView();
	}
}
