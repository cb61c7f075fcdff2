/*
 * Shows a list of strings as a dialog whose only content is a ListView with one row per title.
 * Titles and the click listener can be set before or after creation. onCreate applies the stored
 * fields, and the setters also push new values into the list once it exists.
 */
package com.ximalaya.subting.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * 带标题的选项列表对话框（如“分享到”：微信好友/微信朋友圈/取消）
 */
public class PlayMoreDiaolog extends Dialog {

	private List<String> mTitles;
	private ListView mListView;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public PlayMoreDiaolog(Context context, List<String> titles) {
		super(context);
		mTitles = titles;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView(getContext());
		mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, mTitles));
		mListView.setOnItemClickListener(mOnItemClickListener);
		setContentView(mListView);
	}

	public void setmTitles(List<String> titles) {
		mTitles = titles;
		if (mListView != null) {
			// A new adapter replaces the old one, so the rows show the new titles.
			mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, mTitles));
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
		if (mListView != null) {
			mListView.setOnItemClickListener(listener);
		}
	}
}
