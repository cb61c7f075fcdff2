/*
 * Feeds a grid with category cells: each new cell is sized from the screen width so four fit
 * across, and it shows the category's cover image and trimmed title. Inflated views are recycled
 * through a holder kept in the view's tag, so the child views are looked up and sized once per
 * cell view. The adapter keeps the caller's list by reference, so the owner changes that list and
 * then calls notifyDataSetChanged to refresh the grid.
 */
package com.ximalaya.subting.android.fragment.findings;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.category.Category;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

class CategoryAdapter extends BaseAdapter {

	private BaseFragment mFragment;
	private List<Category> mCategories;
	private Activity mContext;
	


	public CategoryAdapter(BaseFragment fragment,List<Category> categories){
		mFragment = fragment;
		mCategories = categories;
		mContext = mFragment.getActivity();
	}

	@Override
	public int getCount() {
		// A null list yields zero cells instead of failing.
		return mCategories != null ? mCategories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mFragment.getActivity(), R.layout.category_item, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.item);
			
			// Subtracts two 5dp margins and splits what is left four ways, e.g. a 1080px screen at
			// 2x density gives (1080 - 20) / 4 = 265px per cell.
			int iconWidth = (ToolUtil.getScreenWidth(mContext)-ToolUtil.dp2px(mContext, 5)*2)/4;
			// Adds 10dp below the square icon area, so 265 + 20 = 285px tall in that example.
			int itemHeight = iconWidth + ToolUtil.dp2px(mContext, 10);
			
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(iconWidth, itemHeight);
			convertView.setLayoutParams(layoutParams);
			
			//重置图片的尺寸
			ViewGroup.LayoutParams iconLayoutParams = holder.cover.getLayoutParams();
			// Shrinks the image by 15dp on each side, so 265 - 60 = 205px square at 2x density.
			iconLayoutParams.width = iconWidth-ToolUtil.dp2px(mContext, 15)*2;
			iconLayoutParams.height = iconWidth-ToolUtil.dp2px(mContext, 15)*2;
			holder.cover.setLayoutParams(iconLayoutParams);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		Category model = mCategories.get(position);
		// An empty placeholder Category passes this check, but its empty title is skipped below,
		// so the title text is left as it was.
		if (model != null) {
			ImageManager2.from(mContext).displayImage(holder.cover, model.cover, -1);
			if (!(TextUtils.isEmpty(model.title))) {
				holder.title.setText(model.title.trim());
			}
		}
		return convertView;
	}

    private class ViewHolder{
    	ImageView cover;
    	TextView title;
    }
	
}
