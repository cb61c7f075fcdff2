/*
 * Opens a web fragment in the container layout for a URL found in the launching intent.
 */
package com.ximalaya.subting.android.activity.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.web.WebFragment;

@SuppressLint("NewApi")
public class WebActivityNew extends BaseFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_new);
		 
		Intent intent = getIntent();
		String url = null;
		if (null != intent && intent.hasExtra("ExtraUrl")) {
			url = intent.getStringExtra("ExtraUrl");
		}
		// Lookup order is a top-level "ExtraUrl" string, then "ExtraUrl" inside the "BundleExtra"
		// bundle, then a fixed fallback address; an empty string counts as missing at each step.
		if(TextUtils.isEmpty(url)){
			Bundle bundle = intent.getBundleExtra("BundleExtra");
			if (null != bundle) {
				url = bundle.getString("ExtraUrl");
			}
		}
		if(TextUtils.isEmpty(url)){
			url = "www.audioapp.example";
		}
		WebFragment webFragment = new WebFragment();
		// The fragment receives a fresh bundle holding just the chosen URL.
		Bundle bundle = new Bundle();
		bundle.putString("ExtraUrl", url);
		webFragment.setArguments(bundle);
		addFragmentToLayout(R.id.container_layout, webFragment);
	}

}
