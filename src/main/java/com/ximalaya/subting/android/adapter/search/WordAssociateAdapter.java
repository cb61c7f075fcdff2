/*
 * List adapter for the search page's word rows: each row is a plain TextView built in code. Its
 * leading icon is picked once from the adapter's fixed type, and its text comes from
 * AssociateModel items.
 */
package com.ximalaya.subting.android.adapter.search;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.search.AssociateModel;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 搜索页历史/热词/联想列表的adapter
 * 
 */
public class WordAssociateAdapter extends BaseAdapter {
	/**
	 * Held as Object so one list can carry any row model, but only AssociateModel entries are
	 * given text.
	 */
	private List<Object> mItems; 
	private Activity mActivity;
	private BaseFragment mFragment;
	/**
	 * These three values select the row icon; the type is fixed for the adapter's lifetime.
	 */
	public static final int TYPE_HOT_WORD = 1;
	public static final int TYPE_HISTORY = 2;
	public static final int TYPE_SUGGEST = 3;
	private int mType;
	
	public WordAssociateAdapter(BaseFragment frg, List<Object> items, int type) {
		mFragment = frg;
		mActivity = frg.getActivity();
		mItems = items;
		mType = type;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv = new TextView(mActivity);
			tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			tv.setCompoundDrawablePadding(ToolUtil.dp2px(mActivity, 5));
			// Padding is 5 dp on the left and right and 10 dp on the top and bottom.
			tv.setPadding(ToolUtil.dp2px(mActivity, 5), ToolUtil.dp2px(mActivity, 10), ToolUtil.dp2px(mActivity, 5), ToolUtil.dp2px(mActivity, 10));
			tv.setTextColor(mActivity.getResources().getColor(R.color.black));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			convertView = tv;
			
			// Hot words and suggestions both get search_album; only history rows get
			// search_history.
			int drawable = R.drawable.search_album;
			if (mType == TYPE_HISTORY) {
				drawable = R.drawable.search_history;
			} else if (mType == TYPE_SUGGEST) {
				drawable = R.drawable.search_album;
			}
			// The icon is set only when the row is built, which works because mType never changes,
			// so recycled rows already carry the right icon.
			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		}
		
		TextView tv = (TextView) convertView;
		Object objectModel = mItems.get(position);
		// Items of any other type leave the text as it was, so a recycled row keeps its earlier
		// text.
		if (objectModel instanceof AssociateModel) {
			AssociateModel model = (AssociateModel) objectModel;
			tv.setText(model.title);	
		}
		return convertView;
	}
}
