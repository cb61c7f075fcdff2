/*
 * Shows the full album list: onCreate sets the layout, then builds an album fragment, gives it the
 * bundle the launching intent carried under "bundle", and pushes it into the main layout.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.album.AlbumAllFragment;

/**
 *
 * 所有专辑
 *
 */
public class AlbumAllActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_all);
		initUI();
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		// 全部专辑
		AlbumAllFragment albumAllFragment = new AlbumAllFragment();
		albumAllFragment.setArguments(getIntent().getBundleExtra("bundle"));
		pushFragments(albumAllFragment, R.id.main_layout);
	}

}
