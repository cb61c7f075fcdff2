/*
 * Hosts an album list fragment: it passes on the bundle from the launching intent's "bundle" extra
 * as the fragment's arguments and pushes the fragment into the main layout.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.album.AlbumListFragment;

public final class FindingsHotAlbumActivity extends BaseFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_findings_hot_album);
		AlbumListFragment albumFragment = new AlbumListFragment();
		albumFragment.setArguments(getIntent().getBundleExtra("bundle"));
		pushFragments(albumFragment, R.id.main_layout);
	}

}
