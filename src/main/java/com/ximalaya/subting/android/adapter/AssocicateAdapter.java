/*
 * Binds AssociateModel items to one-line rows, picking the row's left icon from whether the item
 * has a type.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.search.AssociateModel;

import java.util.List;

/**
 * 搜索页联想词/搜索历史列表的adapter：联想出的专辑（type为album）显示专辑图标，历史记录显示历史图标
 */
public class AssocicateAdapter extends BaseAdapter {

	private Context mContext;
	private List<AssociateModel> mList;

	public AssocicateAdapter(Context context, List<AssociateModel> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem and getView are only called for positions
		// that exist.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled through convertView, but no holder is kept, so the title view is
			// looked up again on every bind.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.associate_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.associate_title);
		AssociateModel model = mList.get(position);
		title.setText(model.title);
		// Any non-null type gets the album icon, not only album; a null type gets the history
		// icon.
		int drawable = model.type == null ? R.drawable.search_history : R.drawable.search_album;
		// The icon is drawn left of the text at its own size.
		title.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		return convertView;
	}
}
