/*
 * Pager adapter for a banner of focus images: one full-width image page per FocusImage, and a tap
 * on a page opens a target chosen by the item's type. notifyDataSetChanged builds the ImageViews
 * into a list kept index-aligned with the models. instantiateItem only looks those views up by
 * position, so notifyDataSetChanged must run after the model list is filled and before the pager
 * requests pages. getItemPosition returns POSITION_NONE, so every refresh drops all pages and
 * re-adds them from the rebuilt views. destroyItem clears the image and detaches the view, but the
 * view stays in the list.
 */
package com.ximalaya.subting.android.adapter.findings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.findings.FocusAlbumListFragmentNew;
import com.ximalaya.subting.android.fragment.findings.FocusSoundListFragment;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.finding.FocusImage;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页焦点的适配器
 * 
 */
public class FocusAdapter extends PagerAdapter {

	/**
	 * Held by reference, so later changes the caller makes to this list show up on the next
	 * refresh.
	 */
	private List<FocusImage> mFocusModels;
	/**
	 * One view per model at the same index; the whole list is replaced on each refresh.
	 */
	private ArrayList<ImageView> mFocusImageView = new ArrayList<ImageView>();
	private Activity mActivity;
	private BaseFragment mFragment;

	public FocusAdapter(BaseFragment frg, List<FocusImage> list) {
		mFragment = frg;
		mActivity = mFragment.getActivity();
		mFocusModels = list;
	}

	@Override
	public void notifyDataSetChanged() {
		mFocusImageView.clear();
		for (int i = 0; i < mFocusModels.size(); i++) {
			ImageView v = new ImageView(mActivity);
			v.setScaleType(ImageView.ScaleType.CENTER_CROP); // 剪切图片
			// 图片的尺寸
			int w = ToolUtil.getScreenWidth(mActivity);
			// The banner is half the screen width high: a screen 1080 px wide gives pages of 1080
			// x 540.
			int h = (int) (w * 0.5f);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
			v.setLayoutParams(lp);
			mFocusImageView.add(v);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts models, not views; the two counts match only after notifyDataSetChanged has run.
		return mFocusModels == null ? 0 : mFocusModels.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// 数据更新后重建全部页面，不保留旧的焦点图
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the ImageView itself as the page key, so comparing identity is
		// enough.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = mFocusImageView.get(position);
		final FocusImage model = mFocusModels.get(position);
		iv.setTag(R.id.default_in_src, true);
		ImageManager2.from(mActivity).displayImage(iv, model.pic, R.drawable.focus_img_nonet);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//焦点图点击事件统计
				ToolUtil.onEvent(mActivity, "Tab_Found_Focusmap");
				// Reports the click to m/focus/<id>/clicked with no parameters and no callback,
				// before any navigation.
				HttpUtilNew.getInstance().get("m/focus/" + model.id + "/clicked", null, null);
				
				// Types 1, 5 and 8, and any value not listed, only record the click. Type 2 sends
				// an AlbumModel holding just albumId, serialized as JSON.
				switch (model.type) {
				case 1:
					break;
				case 2:		//启动专辑页面
					Bundle bundle = new Bundle();
					AlbumModel albumModel = new AlbumModel();
					albumModel.albumId = model.albumId;
					bundle.putString("album", JSON.toJSONString(albumModel));
					mFragment.startFragment(AlbumNewFragment.class, bundle);
					break;
				case 3:
					SoundInfo sound = new SoundInfo();
					sound.trackId = model.trackId;
					PlayTools.gotoPlayWithoutUrl(13, sound, mActivity);
					break;
				case 4:
					if (!TextUtils.isEmpty(model.url)) {
						Intent intent = new Intent(mActivity, WebActivityNew.class);
						intent.putExtra("ExtraUrl", model.url);
						mActivity.startActivity(intent);
					}
					break;
				case 5:
					break;
				case 6:
					Bundle bundleAlbums = new Bundle();
					// Unlike type 7, id and type go in here as long and int; each target fragment
					// reads the type it expects.
					bundleAlbums.putLong("id", model.id);
					bundleAlbums.putInt("type", model.type);
					bundleAlbums.putString("title", model.shortTitle);
					mFragment.startFragment(FocusAlbumListFragmentNew.class, bundleAlbums);
					break;
				case 7:
					Bundle bundleSounds = new Bundle();
					bundleSounds.putString("id", model.id + "");
					bundleSounds.putString("type", model.type + "");
					bundleSounds.putString("title", model.shortTitle);
					mFragment.startFragment(FocusSoundListFragment.class, bundleSounds);
					break;
				case 8:
					break;
				}
			}
		});
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView iv = (ImageView) object;
		iv.setImageBitmap(null);
		iv.setTag(null);
		container.removeView(iv);
	}
}
