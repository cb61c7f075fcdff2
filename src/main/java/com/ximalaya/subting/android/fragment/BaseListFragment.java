/*
 * Adds one shared footer row to a subclass's ListView and switches it between the states in
 * FooterView, or shows custom text. Within each state only the footer's clickability, the
 * visibility of its two child views and the text of the property_loading view change. mListView
 * must be assigned before initCommon runs, because initCommon attaches the footer only when the
 * list exists and then calls showFooterView, which uses mListView without a check.
 */
package com.ximalaya.subting.android.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.MyAsyncTask;

/**
 * 加入listView的公共基类布局
 */
public class BaseListFragment extends BaseActivityLikeFragment{
	/**
	 * Set by the subclass before initCommon runs. Otherwise the footer is never attached.
	 */
	public ListView mListView;
	/**
	 * One footer instance serves every state. Each state only toggles its children.
	 */
	public RelativeLayout mFooterViewLoading;
	public MyAsyncTask mDataLoadTask;
	
	/**
	 * States accepted by showFooterView. Any value that no branch matches leaves only the divider
	 * and visibility changes made at the top of that method.
	 */
	public enum FooterView{
		MORE,LOADING,NO_CONNECTION,HIDE_ALL,NO_DATA;
	}
	
	@Override
	public void initCommon() {
		super.initCommon();
		// Inflated with no parent, so the row enters the layout only through addFooterView below.
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.view_list_view_loading, null);
		if(mListView != null){
			mListView.addFooterView(mFooterViewLoading);
		}
		
		// The list starts with its footer hidden until a subclass asks for a state.
		showFooterView(FooterView.HIDE_ALL);
	}

	public void showFooterView(FooterView footerView) {
		// Footer dividers are turned off on every call, whatever the state.
		mListView.setFooterDividersEnabled(false);
		// Made visible up front so the later branches only adjust children. HIDE_ALL is the only
		// branch that sets it back to GONE.
		mFooterViewLoading.setVisibility(View.VISIBLE);
		
		 if(footerView == FooterView.MORE) {
			// MORE: clickable, text only, and the second child is hidden.
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		 } else if (footerView == FooterView.LOADING) {
			// LOADING is the only state that shows both children and leaves the row not clickable.
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		 } else if (footerView == FooterView.NO_CONNECTION) {
			 	// NO_CONNECTION has the same layout as MORE with different text.
			 	mFooterViewLoading.setClickable(true);
				mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
				mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
				((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		 } else if (footerView == FooterView.NO_DATA) {
				// NO_DATA has the same layout as MORE with different text.
				mFooterViewLoading.setClickable(true);
				mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
				mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
				((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("无网络数据，点击重试");
		 } else if (footerView == FooterView.HIDE_ALL) {
			// HIDE_ALL hides both children and then the whole row, undoing the visibility set at
			// the top.
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		 }
	}
	/**
	 * Shows any caller-supplied text in the LOADING-like layout but with the second child hidden
	 * and the row not clickable. The string concatenation turns a null argument into the text
	 * "null".
	 */
	public void setFooterViewText(String showtext){
		mFooterViewLoading.setVisibility(View.VISIBLE);
		mFooterViewLoading.setClickable(false);
		mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
		mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText(""+showtext);
	}
}
