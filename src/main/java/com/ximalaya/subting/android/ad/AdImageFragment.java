/*
 * Shows one ad as a full-size clickable image for the ad pager. The ad travels as JSON in the
 * fragment arguments and is parsed back in onCreate; a click opens the ad's link in the web
 * activity or hands it to the download service, depending on its link type.
 */
package com.ximalaya.subting.android.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.RoundedImageView;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.lang.ref.WeakReference;

public class AdImageFragment extends Fragment {

	private AppAd mAppAd;
	private RoundedImageView mImageView;
	private WeakReference<Bitmap> mBitmap;

	/**
	 * A null ad adds no "FeedAd" entry, so onCreate leaves mAppAd null and the view loads no image
	 * and ignores clicks.
	 */
	public static AdImageFragment getInstance(AppAd appAd) {
		AdImageFragment adImageFragment = new AdImageFragment();
		Bundle bundle = new Bundle();
		if (null != appAd) {
			bundle.putString("FeedAd", JSON.toJSONString(appAd));
		}
		adImageFragment.setArguments(bundle);
		return adImageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			String json = bundle.getString("FeedAd");
			if (json != null) {
				mAppAd = JSON.parseObject(json, AppAd.class);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mImageView = new RoundedImageView(getActivity());
		// A zero radius gives square corners.
		mImageView.setCornerRadius(ToolUtil.dp2px(getActivity(), 0.0f));
		mImageView.setRoundBackground(true);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageView.setHasPressDownShade(true);
		mImageView.setTag(R.id.default_in_src, true);

		if (mAppAd != null) {
			ImageManager2.from(getActivity()).displayImage(mImageView,mAppAd.cover,R.drawable.ad_default);
		}

		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAppAd == null) {
					return;
				}
				// Link type 1 is a web page; every other value is treated as a file to download.
				if(mAppAd.linkType == 1){
					Intent intent = new Intent(getActivity(), WebActivityNew.class);
					intent.putExtra("ExtraUrl", mAppAd.link);
					getActivity().startActivity(intent);
				}else{
					downloadFile(mAppAd);
				}
			}
		});
		return mImageView;
	}

	/**
	 * Starts the download service with the ad link and an isAutoNotifyInstall flag set to true.
	 */
	private void downloadFile(AppAd dataModel) {
		Intent intent = new Intent(getActivity(), DownloadService.class);
		intent.putExtra("download_url", dataModel.link);
		intent.putExtra("isAutoNotifyInstall", true);
		getActivity().startService(intent);
	}

}
